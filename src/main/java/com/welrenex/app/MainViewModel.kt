/*
 * Holds a loading-tip string for observers as a read-only StateFlow; setShowLoadingTips replaces
 * it and clearShowLoadingTips returns it to its initial value.
 */
package com.welrenex.app

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel : ViewModel() {

    // 使用 MutableStateFlow 管理状态
    private val _showLoadingTips = MutableStateFlow("")
    val showLoadingTips: StateFlow<String> = _showLoadingTips.asStateFlow()

    // 用于改变状态的方法
    fun setShowLoadingTips(show: String) {
        _showLoadingTips.value = show
    }

    fun clearShowLoadingTips() {
        _showLoadingTips.value = ""
    }
}
