package com.bravebex.ioc

/**
 * Marker interface for activities, like IEnrichableItem; implementers add nothing to satisfy it.
 */
interface IEnrichableActivity
