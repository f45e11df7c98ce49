package ir.callarex.app.messaging

// Orders map entries by their Long value; non-Long values count as 0.
class EntryValueComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(first: Map.Entry<*, *>, second: Map.Entry<*, *>): Int {
        // An Int or null value is not a Long here, so it also counts as 0.
        val firstValue = first.value as? Long ?: 0L
        val secondValue = second.value as? Long ?: 0L
        return firstValue.compareTo(secondValue)
    }
}
