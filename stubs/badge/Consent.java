// Stand-in for the Orange trust badge library's consent element (imported as badge.Consent),
// which can't be had: one consent the user can grant, mandatory or not.
package badge;

import com.orange.essentials.otb.model.type.ConsentState;

public class Consent {
    private final String name;
    private boolean mandatory;
    private ConsentState state;

    public Consent(String name, boolean mandatory, ConsentState state) {
        this.name = name;
        this.mandatory = mandatory;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public ConsentState getState() {
        return state;
    }

    public void setState(ConsentState state) {
        this.state = state;
    }
}
