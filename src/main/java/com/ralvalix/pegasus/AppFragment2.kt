/*
 * Base fragment that inflates its layout, fetches a view model scoped to the host activity, and is
 * registered on the shared bus from onViewCreated until onDestroyView. Subclasses name the layout
 * and may override back. The view model class is read from the subclass's generic superclass
 * argument, so an activity and its fragments asking for the same type share one instance.
 */
package com.ralvalix.pegasus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.mivitra.lib.library.BusProvider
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
        // Works only when the direct subclass fixes VM to a concrete class, as in ":
        // AppFragment2<SomeViewModel>"; with one more generic level in between, the casts throw.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        // requireActivity throws before the fragment is attached, so presenter must not be read
        // earlier.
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BusProvider.getInstance().register(this)
    }

    override fun onDestroyView() {
        BusProvider.getInstance().unregister(this)
        super.onDestroyView()
    }

    fun setTitle(title: String) {
        (activity as? AppCompatActivity)?.supportActionBar?.title = title
    }

    fun setsSubTitle(subTitle: String) {
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subTitle
    }

    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        (requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
