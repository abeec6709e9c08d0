package com.ralvalix.pegasus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerFragment
import java.lang.reflect.ParameterizedType
import javax.inject.Inject

/** Base of the app's fragments: shows [getDefaultLayout] and shares its view model with the host. */
abstract class AppFragment2<VM : AppViewModel> : DaggerFragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Suppress("UNCHECKED_CAST")
    val presenter: VM? by lazy {
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        ViewModelProvider(requireActivity(), viewModelFactory).get(type)
    }

    abstract fun getDefaultLayout(): Int

    /** True when the fragment handled the back press itself. */
    open fun back(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getDefaultLayout(), container, false)

    override fun onResume() {
        super.onResume()
        presenter?.resume(requireContext())
    }
}
