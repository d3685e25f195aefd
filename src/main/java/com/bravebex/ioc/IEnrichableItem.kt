/*
 * Empty marker interface with no members or required behavior.
 */
package com.bravebex.ioc

interface IEnrichableItem
