/*
 * Turns Dagger's map of view model providers, filled by @IntoMap bindings keyed with ViewModelKey,
 * into a ViewModelProvider.Factory.
 */
package com.ralvalix.pegasus.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.MapKey
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.reflect.KClass

@MustBeDocumented
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)

/** Creates every view model through Dagger, so their constructor and field injections are done. */
@Singleton
class ViewModelFactory @Inject constructor(
        private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    /**
     * Tries the exact class first, then the first entry whose key is a subclass of it. With no
     * match, first() throws NoSuchElementException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            (creators[modelClass] ?: creators.entries.first { modelClass.isAssignableFrom(it.key) }.value).get() as T
}
