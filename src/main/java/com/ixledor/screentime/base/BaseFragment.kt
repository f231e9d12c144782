package com.ixledor.screentime.base

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ixledor.screentime.MainViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * Inflates getLayoutId() and hands the view to onViewCreated(view). The activity's MainViewModel
 * is shared by every screen. Work posted to handler is dropped when the view is destroyed.
 */
abstract class BaseFragment : Fragment() {
    lateinit var mainViewModel: MainViewModel
    val compositeDisposable = CompositeDisposable()
    val handler = Handler()

    abstract fun getLayoutId(): Int

    abstract fun onViewCreated(view: View?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view as View?)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
