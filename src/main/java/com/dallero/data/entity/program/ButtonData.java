/*
 * Describes one button: its text, its type, its page and its content id, and whether a back button
 * shows.
 */
package com.dallero.data.entity.program;

public class ButtonData
{
	public String ContentId;
	public String LocatedOnPageId;
	public String ButtonType;
	public String ButtonText;
	public boolean ShowBackButton;
    
	public ButtonData()
	{
		
	}
}
