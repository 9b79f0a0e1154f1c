/*
 * Holds one customer account as an ORMLite row in the account table, with profile fields, a
 * serialized scope list and login tokens. Only the @DatabaseField members are columns. The other
 * token fields stay in memory and travel with Java serialization of the object. Display methods
 * build a title from the name parts and a subtitle from the mobile number. isVerified and
 * hasCompleteProfile check two different sets of required fields on the same state.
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

/**
 * Serializable covers every non-static field, so the in-memory tokens are written out whenever the
 * object is serialized, even though the table never holds them.
 */
@DatabaseTable(tableName = "account")
public class Account implements IGraphicalContent, ITextualContent, Serializable {
    //database fields
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Created as a NOT NULL column, so an account without a mobile number cannot be inserted; it
     * is also what getSubtitle shows.
     */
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

    @DatabaseField
    private String email;

    @DatabaseField
    private String address;

    /**
     * ORMLite stores an enum by its constant name by default, so renaming male or female would
     * stop existing rows from reading back.
     */
    public enum GenderType {
        male,
        female
    }

    @DatabaseField
    private Account.GenderType gender;

    @DatabaseField
    private Date birthday;

    @DatabaseField
    private Date dateCreated;

    /**
     * Stored as one serialized value in a single column rather than as rows of its own, so the
     * list is read and written whole with the account.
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

    //member variables
    private String ropcToken;
    private String refreshAccessToken;
    private String refreshRopcToken;
    private String walletToken;
    private String cliqqShopToken;

    /**
     * Forces the id to 1 whatever the generated value was, so every account that goes through this
     * before saving maps to the same row.
     */
    public void setId(){
        this.id = 1;
    }

    //GETTERS AND SETTERS

    @Override
    public String getDisplayName() {
        // Resolves through getTitle to getFullName, so it is null when no name part is set.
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

    public int getId() {
        return id;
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

    public String getRefreshAccessToken() {
        return refreshAccessToken;
    }

    public ArrayList<String> getScopes() {
        // Creates and keeps an empty list on first access, so callers never get null and items
        // they add stay on this account; a later setScopes(null) brings back the lazy creation.
        if(scopes == null){
            scopes = new ArrayList<>();
        }
        return scopes;
    }

    @Override
    public String getSubtitle() {
        return this.mobileNumber;
    }

    @Override
    public String getTitle() {
        return getFullName();
    }

    public String getCliqqShopToken() {
        return cliqqShopToken;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public String getName() {
        String full = "";
        // Each part is taken only when non-null and non-empty, and the first name carries a
        // trailing space: "Ana" alone yields "Ana ", while "Ana" and "Cruz" yield "Ana Cruz".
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
        // The middle name sits between first and last with its own trailing space, so "Ana", "Lee"
        // and "Cruz" give "Ana Lee Cruz"; with all three empty the method returns null instead of
        // "".
        if(middleName != null && !middleName.isEmpty()){
            full += this.middleName + " ";
        }
        if(lastName != null && !lastName.isEmpty()){
            full += this.lastName;
        }
        return full.isEmpty() ? null : full;
    }

    public String getGenderSymbols() {
        // Maps male to "M" and female to "F"; a null gender falls through to the null return.
        if(gender != null){
            switch (gender){
                case male:
                    return "M";

                case female:
                    return "F";

                    default:
                        break;

            }
        }

        return null;
    }

    public String getRopcToken() {
        return ropcToken;
    }

    public String getRefreshRopcToken() {
        return refreshRopcToken;
    }

    public String getWalletToken() {
        return walletToken;
    }

    public boolean isVerified() {
        // Needs a non-empty email and address and a non-null birthday, but no name or gender; the
        // null tests run first, so the isEmpty calls are only reached on non-null strings.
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

    public void setRopcToken(String Token) {
        this.ropcToken = Token;
    }

    public void setRefreshRopcToken(String refreshToken) {
        this.refreshRopcToken = refreshToken;
    }

    public void setScopes(ArrayList<String> scopes) {
        this.scopes = scopes;
    }

    public void setWalletToken(String walletToken) {
        this.walletToken = walletToken;
    }

    public void setCliqqShopToken(String cliqqShopToken) {
        this.cliqqShopToken = cliqqShopToken;
    }

    public boolean hasCompleteProfile() {
        Boolean isComplete = true;

        try{
            // Each missing or empty field throws a NullPointerException that the catch below turns
            // into false, so the first failing check decides. This requires first name, last name,
            // email, address, gender and birthday, more than isVerified does, and ignores the
            // middle name.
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
}
