/*
 * Adapts a three-argument span function to the grid's (scope, index) signature by passing it the
 * item found at that index.
 */
package com.solmedor.v4

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SeriesGridItemSpan(val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan, val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
