/*
 * Contract for holders of text: setText takes any CharSequence, getText returns a String.
 */
package com.belvaren.funtag;

public interface TextContainer{
	public void setText(CharSequence text);
	public String getText();
}
