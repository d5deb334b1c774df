/*
 * RecyclerView subclass with the three standard view constructors, so it can be inflated from XML.
 * It also nests View and Interactor contracts; Interactor loads boards from a given offset.
 */
package com.synera.cards.merchant.contractor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class HelpdeskBoardContractor extends RecyclerView
{
	public HelpdeskBoardContractor(Context context)
	{
		super(context);
	}

	public HelpdeskBoardContractor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HelpdeskBoardContractor(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public interface View
	{

	}

	public interface Interactor
	{
		void loadBoards(int offset);
	}
}
