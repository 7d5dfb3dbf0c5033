package de.zalrarix.mpdocview.core.viewport

import de.zalrarix.mpdocview.core.viewport.internal.ViewportFactoryImpl

/**
 * Global access to a viewport factory singleton instance for creating the various types of instances needed
 * for working with viewports.
 * (VPF ~ Viewport Factory).
 */
val VPF: ViewportFactory = ViewportFactoryImpl()
