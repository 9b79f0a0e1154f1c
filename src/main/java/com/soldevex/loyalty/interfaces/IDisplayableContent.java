package com.soldevex.loyalty.interfaces;

/** An item a list can show: title, subtitle, picture and the name it is sorted and searched by. */
public interface IDisplayableContent extends ITextualContent, IGraphicalContent {
}
