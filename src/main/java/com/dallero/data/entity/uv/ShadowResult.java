/*
 * Holds the values reported by a shadow check, among them the dose required in the shadow and the
 * adjusted daily maximum.
 */
package com.dallero.data.entity.uv;

public class ShadowResult
{
	public boolean ShowDialog;
	public float RequireDoseInTheShadow;
	public float DailyMaxAdjusted;
	public boolean FoundShadow;
    public boolean FromMoveEvent;
}
