/*
 * Represents a biller category as an ORMLite row and Gson object keyed by the integer JSON code. A
 * category can point to a parent of the same type, so categories form a tree. Besides its name,
 * image and order, it carries an entry message, a confirmation message and boolean flags. The
 * entry message also serves as the display subtitle. Each has-flag can be read through a has
 * getter or an isHas getter.
 */
package com.soldevex.loyalty.Models.Lists;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;

@DatabaseTable (tableName = "biller_categories")
public class BillerCategory implements Serializable, IDisplayableContent {
	
	// The JSON key code fills the primary key.
	@SerializedName("code")
	@DatabaseField(id = true)
	private int id;
	
	// This self-reference is not auto-refreshed, so a parent read from the database carries only
	// its id until it is refreshed.
	@DatabaseField (foreign = true)
	private BillerCategory parent;
	
	@DatabaseField
	private String categoryName;

    @DatabaseField
	private String image;

    @DatabaseField
    private int order;

	// The column is declared with a default of true, while accountField below is declared with a
	// default of false.
	@DatabaseField (defaultValue = "true")
    private boolean enable;

    @DatabaseField
    private String entryMessage;

    @DatabaseField
    private String confirmMessage;

    @DatabaseField
    private boolean hasNameField;

    @DatabaseField
    private boolean hasEmailField;

    @DatabaseField
    private boolean hasConnoField;

	@DatabaseField (defaultValue = "false")
	private boolean accountField;

	// Two categories are equal when their ids match; hashCode is the id, to match.
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BillerCategory) {
			return ((BillerCategory)obj).getId() == getId();
		}
		// Anything that is not a BillerCategory falls to Object.equals, which is true only for
		// this same instance.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return getId();
	}

	public String getCategoryName() {
		return categoryName;
	}

    public String getConfirmMessage() {
        return confirmMessage;
    }

	@Override
	public String getDisplayName() {
		return getTitle();
	}

    public String getEntryMessage() {
        return entryMessage;
    }

	public int getId() {
		return id;
	}

    public String getImage() {
		return image;
	}

	@Override
	public String getImageURL() {
		return getImage();
	}

    public int getOrder() {
        return order;
    }

	public BillerCategory getParent() {
		return parent;
	}

	@Override
	public String getSubtitle() {
		return entryMessage;
	}

	@Override
	public String getTitle() {
		return categoryName;
	}

    // hasConnoField, hasEmailField and hasNameField return the same fields as their isHas
    // counterparts below.
    public boolean hasConnoField() {
        return hasConnoField;
    }

    public boolean hasEmailField() {
        return hasEmailField;
    }

    public boolean hasNameField() {
        return hasNameField;
    }

	public boolean isAccountField() {
		return accountField;
	}

	public boolean isEnabled() {
        return enable;
    }

    public boolean isHasConnoField() {
        return hasConnoField;
    }

    public boolean isHasEmailField() {
        return hasEmailField;
    }

    public boolean isHasNameField() {
        return hasNameField;
    }

	public void setAccountField(boolean accountField) {
		this.accountField = accountField;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEntryMessage(String entryMessage) {
        this.entryMessage = entryMessage;
    }

    public void setHasConnoField(boolean hasConnoField) {
        this.hasConnoField = hasConnoField;
    }

    public void setHasEmailField(boolean hasEmailField) {
        this.hasEmailField = hasEmailField;
    }

    public void setHasNameField(boolean hasNameField) {
        this.hasNameField = hasNameField;
    }

	public void setId(int id) {
		this.id = id;
	}

    public void setImage(String imageURL) {
		this.image = imageURL;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public void setParent(BillerCategory parent) {
		this.parent = parent;
	}

}
