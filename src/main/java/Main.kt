import androidx.compose.ui.window.application

/**
 * Parses the options and starts dependency injection, configures the model, then opens the main
 * window, whose content starts and stops the model as the window is restored or minimized.
 */
fun main(args: Array<String>) {
    ModelBridge.initialize(args)
    ModelBridge.configure()
    application(content = ComposableSingletonsMainKt.`lambda-1`)
}
