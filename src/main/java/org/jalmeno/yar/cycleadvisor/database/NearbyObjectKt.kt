/*
 * Joins the categories with a comma and a space, so [a, b] becomes "a, b".
 */
@file:JvmName("NearbyObjectKt")

package org.jalmeno.yar.cycleadvisor.database

fun NearbyObject.categoriesAsString(): String {
    return categories.joinToString(", ")
}
