/*
 * Declares a runtime-retained javax.inject scope annotation for dependency injection graphs.
 */
package com.mivitra.lib.library.anotation

import javax.inject.Scope

@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScoped
