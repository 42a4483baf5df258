/*
 * Holds one pet's name, breed and type, editable through setters and compared field by field with
 * isSame.
 */
package au.com.belverex.api.data.account;

public class AccountPet {
    private String name;
    private String breed;
    private String type;

    public String getBreed() {
        return breed;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Name and type must be non-null on this pet or equals throws; breed is compared null-safely,
     * so two pets with no breed match, but null against "Lab" does not.
     */
    public boolean isSame(AccountPet pet) {
        return name.equals(pet.name)
                && type.equals(pet.type)
                && ((breed == null && pet.breed == null) || (breed != null && breed.equals(pet.breed)));
    }
}
