/*
 * Supplies the StorageService on demand as a no-argument function, so the Koin lookup is deferred
 * until the first invoke.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.system.StorageService

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [StorageService] from Koin, using the component's own scope
 * if it has one and the root scope otherwise.
 */
internal class AIPModelImplStorageServiceLookup(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> StorageService {
    /**
     * Each call does a fresh lookup with the stored qualifier and parameters. Whether calls share
     * one instance depends on how StorageService is declared in Koin.
     */
    override fun invoke(): StorageService {
        return if (koinComponent is KoinScopeComponent)
            koinComponent.scope.get<StorageService>(
                qualifier = qualifier,
                parameters = parameters
            )
        else
            koinComponent.getKoin().scopeRegistry.rootScope.get<StorageService>(
                qualifier = qualifier,
                parameters = parameters
            )
    }
}
