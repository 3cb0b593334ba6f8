package es.mimerio.android.model;

/**
 * The data of a user registered for the bono, as entered in the registration form, with the id the
 * server gave.
 */
public class UsuarioRegistrado {

    /**
     * AppPreferences.setRegisteredUser stores these five fields under the user_ keys.
     */
    private int userId;
    private String name;
    private String surname;
    private String email;
    private String phone;

    public UsuarioRegistrado(int userId, String name, String surname, String email, String phone) {
        this.userId = userId;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSurname() {
        return surname;
    }

    public int getUserId() {
        return userId;
    }

}
