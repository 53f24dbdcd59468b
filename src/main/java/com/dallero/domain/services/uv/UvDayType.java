/*
 * Chooses whether getUvFromDb reads today's stored entry or every stored entry.
 */
package com.dallero.domain.services.uv;

public enum UvDayType {
    todayOnly, fiveDays;
}
