package com.calrelix.zandatsu.ui

import androidx.annotation.StringRes

/** 忙态：承载一条「正在处理」的可读文案。progress 为 null = 不定态；否则 0..1 = 确定进度。 */
data class Busy(@StringRes val label: Int, val detail: String = "", val progress: Float? = null)
