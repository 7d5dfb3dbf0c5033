/*
 * Supplies an ImageFactoryService from Koin as a zero-argument function, so the lookup happens
 * only when invoke is called.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.system.ImageFactoryService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The qualifier and parameters are passed unchanged to every lookup, so each call to invoke
 * resolves with the same definition criteria.
 */
class ImageFactoryServiceInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ImageFactoryService {

    // Resolves from the component's own scope if it has one, otherwise from the root scope.
    override fun invoke(): ImageFactoryService =
        when (koinComponent) {
            is KoinScopeComponent -> koinComponent.scope.get(
                ImageFactoryService::class,
                qualifier,
                parameters
            )
            else -> koinComponent.getKoin().scopeRegistry.rootScope.get(
                ImageFactoryService::class,
                qualifier,
                parameters
            )
        }
}
