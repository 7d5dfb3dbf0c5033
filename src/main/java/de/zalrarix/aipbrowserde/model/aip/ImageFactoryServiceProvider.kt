/*
 * Looks up an ImageFactoryService from Koin each time it is invoked, using the stored qualifier
 * and parameters.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.system.ImageFactoryService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ImageFactoryServiceProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ImageFactoryService {
    override fun invoke(): ImageFactoryService =
        if (koinComponent is KoinScopeComponent) {
            // A component that owns a scope resolves from that scope, so definitions bound to it
            // are found.
            koinComponent.scope.get<ImageFactoryService>(ImageFactoryService::class, qualifier, parameters)
        } else {
            // Any other component resolves from Koin's root scope.
            koinComponent.getKoin().scopeRegistry.rootScope.get<ImageFactoryService>(ImageFactoryService::class, qualifier, parameters)
        }
}
