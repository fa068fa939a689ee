/*
 * Asserts that isObjectOverride holds for interface functions whose name and parameter types
 * repeat Object's equals(Object), hashCode() or toString(). It also asserts that changing the
 * owner to a class, the parameter type, the arity, the name or the descriptor kind makes it false.
 */
package override.check

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OverrideUtilsTest {
    private val objectClass = ClassDescriptor(Name("java.lang.Object"), isInterface = false)
    private val anInterface = ClassDescriptor(Name("a.Shape"), isInterface = true)
    private val aClass = ClassDescriptor(Name("a.Square"), isInterface = false)

    private fun function(name: String, owner: ClassDescriptor, vararg types: Type) =
        FunctionDescriptor(Name(name), owner, types.map { ValueParameterDescriptor(Name("p"), it) })

    @Test
    fun onlyInterfaceMembersWithObjectSignaturesCount() {
        assertTrue(function("equals", anInterface, ClassType(objectClass)).isObjectOverride())
        assertTrue(function("hashCode", anInterface).isObjectOverride())
        assertTrue(function("toString", anInterface).isObjectOverride())

        assertFalse(function("equals", aClass, ClassType(objectClass)).isObjectOverride())
        assertFalse(function("equals", anInterface, ClassType(aClass)).isObjectOverride())
        // A bare Type is not a ClassType of Object, so equals fails the parameter check.
        assertFalse(function("equals", anInterface, Type()).isObjectOverride())
        assertFalse(function("hashCode", anInterface, ClassType(objectClass)).isObjectOverride())
        assertFalse(function("area", anInterface).isObjectOverride())
        // A plain CallableDescriptor is rejected even though its name and interface owner match.
        assertFalse(CallableDescriptor(Name("hashCode"), anInterface).isObjectOverride())
    }
}
