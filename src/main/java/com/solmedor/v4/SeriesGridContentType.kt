package com.solmedor.v4

/**
 * The list is only indexed for bounds; its values never affect the result.
 */
class SeriesGridContentType(val items: List<Any?>) : Function1<Int, Any?> {
    // Every grid item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The lookup still runs, so an index outside the list throws here just as it would for a
        // real content type.
        items[index]
        return null
    }
}
