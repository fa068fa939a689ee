/*
 * Models declarations: a function has a name, the class containing it and its value parameters,
 * whose types can point at a class through their classifier.
 */
package override.check

/** A simple or fully qualified name. */
class Name(private val value: String) {
    fun asString(): String = value
}

interface Classifier

open class Type

class ClassType(val classifier: Classifier) : Type()

class ClassDescriptor(val fqNameUnsafe: Name?, val isInterface: Boolean) : Classifier

class ValueParameterDescriptor(val name: Name, val type: Type)

open class CallableDescriptor(val name: Name, val containingClass: ClassDescriptor)

class FunctionDescriptor(
    name: Name,
    containingClass: ClassDescriptor,
    val valueParameters: List<ValueParameterDescriptor>
) : CallableDescriptor(name, containingClass)
