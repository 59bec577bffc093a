/*
 * Copies each emitted boolean into the UI state's lowStorage flag, so the latest emission always
 * wins.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FlagCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.mutableState.update {
            it.copy(lowStorage = value)
        }
    }
}
