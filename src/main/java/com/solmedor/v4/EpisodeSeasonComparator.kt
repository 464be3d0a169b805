package com.solmedor.v4

// Orders episodes by season number.
class EpisodeSeasonComparator : Comparator<V4EpisodeItem> {
   /**
    * Ties keep their relative order only if the sort using this is stable.
    */
   override fun compare(a: V4EpisodeItem, b: V4EpisodeItem): Int {
      // Only seasons are compared, so episodes of one season compare equal.
      return compareValues(a.seasonNumber, b.seasonNumber)
   }
}
