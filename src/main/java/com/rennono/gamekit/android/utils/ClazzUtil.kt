/*
 * Reflection helpers that reach optional classes by name, without a compile-time dependency. Each
 * failure is logged and turned into null or false instead of being thrown.
 */
package com.rennono.gamekit.android.utils

import com.rennono.gamekit.logging.mdebug

class ClazzUtil {
    companion object {
        /**
         * Despite the name, this builds an instance through the declared no-arg constructor, made
         * accessible, and invokes the declared method on it. Declared lookups ignore inherited
         * members, and parameterTypes must match exactly. A null return is ambiguous: it may mean
         * failure or a method that returned null.
         */
        fun invokeStaticMethod(
            className: String,
            methodName: String,
            args: Array<Any?>,
            parameterTypes: Array<Class<*>>
        ): Any? {
            try {
                val clazz = Class.forName(className)
                val constructor = clazz.getDeclaredConstructor()
                constructor.isAccessible = true
                val instance = constructor.newInstance()
                val method = clazz.getDeclaredMethod(methodName, *parameterTypes)
                method.isAccessible = true
                return method.invoke(instance, *args)
            } catch (e1: ClassNotFoundException) {
                mdebug("not found class $className")
            } catch (e2: NoSuchMethodException) {
                mdebug("not found method $methodName")
            } catch (e2: Exception) {
                e2.printStackTrace()
                mdebug("invoke static method failed")
            }
            return null
        }

        /**
         * The constructor is not made accessible here, so a class with a private no-arg
         * constructor ends in the generic catch and yields null.
         */
        fun invokeClass(className: String):Any? {
            try {
                val clazz = Class.forName(className)
                val constructor = clazz.getDeclaredConstructor()
                return constructor.newInstance()
            } catch (e1: ClassNotFoundException) {
                mdebug("not found class $className")
            } catch (e2: Exception) {
                e2.printStackTrace()
                mdebug("invoke static method failed")
            }
            return null
        }

        /**
         * Only ClassNotFoundException is caught; Class.forName also initializes the class, and
         * errors from that propagate.
         */
        fun checkClazz(className: String): Boolean {
            try {
                Class.forName(className)
                return true
            } catch (e: ClassNotFoundException) {
            }
            return false
        }
    }
}
