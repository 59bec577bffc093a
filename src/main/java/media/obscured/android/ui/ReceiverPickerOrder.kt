/*
 * Gives each cast target a picker slot keyed by its endpoint id and, when not blank, its logical
 * id, so a receiver seen under either alias keeps one row. When a target's aliases point at
 * different slots, those slots are merged into the smallest. The slot map and counter persist
 * across calls. rows keeps the first target per slot, sorted by slot, and sections splits those
 * rows into selectable and unselectable.
 */
package media.obscured.android.ui

/**
 * Assigns picker row slots to receivers by their endpoint and logical aliases.
 * Slots are opaque and never recycled.
 */
internal class ReceiverPickerOrder {
    private var nextSlot = 0
    private val slotByAlias = linkedMapOf<String, Int>()

    fun rows(targets: List<CastTarget>): List<ReceiverPickerRow> {
        // Register all targets first so aliases that share a slot are merged before rows are built.
        targets.forEach(::register)
        val bySlot = linkedMapOf<Int, CastTarget>()
        targets.forEach { target -> bySlot.putIfAbsent(slot(target), target) }
        return bySlot.entries.sortedBy { it.key }.map { (slot, target) ->
            ReceiverPickerRow(slot, target)
        }
    }

    fun sections(targets: List<CastTarget>): ReceiverPickerSections {
        val rows = rows(targets)
        return ReceiverPickerSections(
            rows.filter { it.target.selectable },
            rows.filterNot { it.target.selectable }
        )
    }

    fun ordered(targets: List<CastTarget>): List<CastTarget> = rows(targets).map { it.target }

    private fun aliases(target: CastTarget): List<String> = buildList {
        add("endpoint:${target.id}")
        if (target.logicalId.isNotBlank()) add("logical:${target.logicalId}")
    }

    private fun register(target: CastTarget) {
        val aliases = aliases(target)
        val aliasedSlots = aliases.mapNotNull(slotByAlias::get).distinct()
        // For example, if endpoint A is at slot 0 and logical L at slot 2, every alias on slot 2
        // moves to 0; a target with no known alias takes a new slot.
        val slot = aliasedSlots.minOrNull() ?: nextSlot++
        if (aliasedSlots.size > 1) {
            val duplicate = aliasedSlots.toSet()
            slotByAlias.entries.filter { (_, aliasSlot) -> aliasSlot in duplicate }
                .forEach { (alias, _) -> slotByAlias[alias] = slot }
        }
        aliases.forEach { alias -> slotByAlias[alias] = slot }
    }

    private fun slot(target: CastTarget): Int {
        return aliases(target).mapNotNull(slotByAlias::get).minOrNull()
            ?: error("Receiver must be registered before its row slot is read")
    }

}

/**
 * Keys by logical id, falling back to endpoint id when the logical id is blank.
 */
fun CastTarget.pickerKey(): String = logicalId.ifBlank { id }
