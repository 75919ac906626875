package com.poc.stellantis.core

import com.poc.stellantis.net.StellantisApi

/**
 * Holds the current vehicle list in memory.
 *
 * VINs are opaque: nothing is assumed about their structure.
 */
object VehicleRepository {

    /**
     * Volatile so a list set on one thread is seen by readers on other threads; the setter stays
     * private so writes only go through update and clear.
     */
    @Volatile
    var vehicles: List<StellantisApi.Vehicle> = emptyList()
        private set

    /**
     * The reference is stored as given and replaces the whole list, with no merging.
     */
    fun update(list: List<StellantisApi.Vehicle>) {
        vehicles = list
    }

    fun clear() {
        vehicles = emptyList()
    }
}
