package com.calrelix.zandatsu.drivers

import java.io.File

/** Um driver instalado em drivers/<pasta>, lido do seu meta.json e da sua .so. */
data class InstalledDriver(
    /** Pasta do driver; o nome dela identifica o driver (e vai para .source ao ativar). */
    val dir: File,
    /** Nome legível (meta.json "name", senão o nome da pasta). */
    val name: String,
    val description: String,
    /** meta.json "driverVersion"; vazio quando ausente. */
    val version: String,
    val author: String,
    /** A biblioteca Vulkan (.so) dentro de [dir]. */
    val library: File,
    val kind: DriverKind,
    /** API mínima do Android; 0 quando o meta.json não a diz. */
    val minApi: Int,
)
