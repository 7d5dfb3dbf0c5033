/*
 * Acts as a lazy provider of a DatabaseDriverFactory. Nothing is resolved when the object is
 * built; each call to invoke asks Koin again with the stored qualifier and parameters, so whether
 * calls share one instance depends on the registration.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class DatabaseDriverFactoryInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> DatabaseDriverFactory {

    override fun invoke(): DatabaseDriverFactory = when (receiver) {
        // Resolve from the component's own scope if it has one, otherwise from the root scope.
        is KoinScopeComponent -> receiver.scope.get<DatabaseDriverFactory>(qualifier, parameters)

        else -> receiver.getKoin().scopeRegistry.rootScope.get<DatabaseDriverFactory>(qualifier, parameters)
    }
}
