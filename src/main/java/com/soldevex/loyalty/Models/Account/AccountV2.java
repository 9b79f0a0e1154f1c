/*
 * Holds a customer account as an ORMLite row in the accountv2 table, adding an email-verified flag
 * and a points total to the profile, token and display fields. Column fields are read and written
 * through plain getters and setters. ropcToken and the other non-column tokens have only setters
 * in this class and never reach the table. getEmailVerified turns an unset flag into false.
 * isVerified and hasCompleteProfile check different sets of required fields on the same state.
 */
package com.soldevex.loyalty.Models.Account;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IGraphicalContent;
import com.soldevex.loyalty.interfaces.ITextualContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "accountv2")
public class AccountV2 implements IGraphicalContent, ITextualContent, Serializable {
    //database fields
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private String mobileNumber;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String middleName;

    @DatabaseField
    private String lastName;

    @DatabaseField
    private String imageURL;

    /**
     * Boxed so the column can hold null for rows that never recorded a result; getEmailVerified
     * reads null as false.
     */
    @DatabaseField
    private Boolean isEmailVerified;

    @DatabaseField
    private String email;

    @DatabaseField
    private String address;

    public enum GenderType {
        male,
        female
    }

    @DatabaseField
    private GenderType gender;

    @DatabaseField
    private Date birthday;

    @DatabaseField
    private Date dateCreated;

    /**
     * Serialized into a single column, so the whole list is replaced on each save.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> scopes;

    @DatabaseField
    private String pin;

    @DatabaseField
    private String facebookToken;

    @DatabaseField
    private String googleToken;

    @DatabaseField
    private String accessToken;

    @DatabaseField
    private String gcmProjectID;

    /**
     * Kept as text exactly as given to setTotalPoints; nothing here parses or checks it as a
     * number.
     */
    @DatabaseField
    private String totalPoints;

    //member variables
    private String ropcToken;
    private String refreshAccessToken;
    private String refreshRopcToken;
    private String walletToken;

    /**
     * Pins the id to 1 regardless of the generated value, so any two accounts saved after this
     * call target the same primary key.
     */
    public void setId(){
        this.id = 1;
    }

    //GETTERS AND SETTERS

    @Override
    public String getDisplayName() {
        return getTitle();
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAddress() {
        return address;
    }

    public Date getBirthday() {
        return birthday;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGcmProjectID() {
        return gcmProjectID;
    }

    public GenderType getGender() {
        return gender;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPin() {
        return pin;
    }

    @Override
    public String getSubtitle() {
        return this.mobileNumber;
    }

    @Override
    public String getTitle() {
        return getFullName();
    }

    public String getTotalPoints() {
        return totalPoints;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public String getName() {
        String full = "";
        // Joins first and last name with a space, skipping null or empty parts; "Ana" with no last
        // name gives "Ana ", and no parts give null.
        if(firstName != null && !firstName.isEmpty()){
            full += this.firstName + " ";
        }
        if(lastName != null && !lastName.isEmpty()){
            full += this.lastName;
        }
        return full.isEmpty() ? null : full;
    }

    public String getFullName() {
        String full = "";
        if(firstName != null && !firstName.isEmpty()){
            full += this.firstName + " ";
        }
        // Adds the middle name with its own trailing space, so "Ana", "Lee" and "Cruz" give "Ana
        // Lee Cruz"; this result backs getTitle and getDisplayName.
        if(middleName != null && !middleName.isEmpty()){
            full += this.middleName + " ";
        }
        if(lastName != null && !lastName.isEmpty()){
            full += this.lastName;
        }
        return full.isEmpty() ? null : full;
    }

    public Boolean getEmailVerified() {
        // The returned Boolean is never null: a null column becomes false, and otherwise the
        // stored flag is returned unchanged.
        return isEmailVerified == null ? false : isEmailVerified;
    }

    public boolean isVerified() {
        // Does not look at isEmailVerified; an account counts as verified here once email and
        // address are non-empty and birthday is set.
        return  this.email != null
                && this.address != null
                && this.birthday != null
                && !this.email.isEmpty()
                && !this.address.isEmpty();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public void setGcmProjectID(String gcmProjectID) {
        this.gcmProjectID = gcmProjectID;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(GenderType gender) {
        this.gender = gender;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setRefreshAccessToken(String refreshAccessToken) {
        this.refreshAccessToken = refreshAccessToken;
    }

    public void setTotalPoints(String totalPoints) {
        this.totalPoints = totalPoints;
    }

    public void setEmailVerified(Boolean emailVerified) {
        isEmailVerified = emailVerified;
    }

    public boolean hasCompleteProfile() {
        Boolean isComplete = true;

        try{
            // Any failing check throws, and the catch turns that into false; middle name, image,
            // pin and the verified flag play no part.
            if(firstName == null)throw new NullPointerException();
            if(firstName.isEmpty())throw new NullPointerException();

            if(lastName == null)throw new NullPointerException();
            if(lastName.isEmpty())throw new NullPointerException();

            if(email == null)throw new NullPointerException();
            if(email.isEmpty())throw new NullPointerException();

            if(address == null)throw new NullPointerException();
            if(address.isEmpty())throw new NullPointerException();

            if(gender == null)throw new NullPointerException();

            if(birthday == null)throw new NullPointerException();
        }catch (Exception e){
            isComplete = false;
        }
        return isComplete;
    }

    public void setRopcToken(String ropcToken) {
        this.ropcToken = ropcToken;
    }

    public void setRefreshRopcToken(String refreshRopcToken) {
        this.refreshRopcToken = refreshRopcToken;
    }

    public void setWalletToken(String walletToken) {
        this.walletToken = walletToken;
    }
}
