/*
 * Checks whether a callable declared in an interface has the shape of equals(Object), hashCode()
 * or toString(), judged by its name and parameters.
 */
package override.check

private fun FunctionDescriptor.hasObjectParameter(): Boolean {
    val paramType = valueParameters.firstOrNull()?.type as? ClassType ?: return false
    val paramDescriptor = paramType.classifier as? ClassDescriptor ?: return false
    return paramDescriptor.fqNameUnsafe?.asString() == "java.lang.Object"
}

/**
 * equals matches only when its first parameter's class is java.lang.Object.
 */
private fun FunctionDescriptor.isObjectMethodSignature(): Boolean = when (name.asString()) {
    "equals" -> hasObjectParameter()
    "hashCode", "toString" -> valueParameters.isEmpty()
    else -> false
}

fun CallableDescriptor.isObjectOverride(): Boolean =
    containingClass.isInterface && this is FunctionDescriptor && isObjectMethodSignature()
