package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.system.StorageService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a StorageService with the given qualifier and parameters on every call; this class
 * caches nothing, so each invocation does a fresh lookup.
 */
class StorageServiceInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StorageService {

    override fun invoke(): StorageService = when (receiver) {
        // Resolve from the component's own scope if it has one, otherwise from the root scope.
        is KoinScopeComponent -> receiver.scope.get<StorageService>(qualifier, parameters)

        else -> receiver.getKoin().scopeRegistry.rootScope.get<StorageService>(qualifier, parameters)
    }
}
