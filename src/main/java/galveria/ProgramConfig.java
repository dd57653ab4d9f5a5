package galveria;

/**
 * Plain holder for the program options. The no-argument constructor leaves every flag false and
 * timelapse at zero.
 */
public class ProgramConfig {
    private boolean logMode;
    private boolean iniciarServicios;
    /**
     * This field is public, so it can be changed without going through setSilenceMode.
     */
    public boolean silenceMode;
    private int timelapse;
    private boolean autoupdate;
    private boolean prestashop;
    private boolean subidaAlt;

    public ProgramConfig() {
    }

    /**
     * Arguments are assigned in declaration order. Callers must pass the six booleans in exactly
     * this order, because the compiler cannot catch two swapped flags.
     */
    public ProgramConfig(boolean logMode, boolean iniciarServicios, boolean silenceMode, int timelapse, boolean autoupdate, boolean prestashop, boolean subidaAlt) {
        this.logMode = logMode;
        this.iniciarServicios = iniciarServicios;
        this.silenceMode = silenceMode;
        this.timelapse = timelapse;
        this.autoupdate = autoupdate;
        this.prestashop = prestashop;
        this.subidaAlt = subidaAlt;
    }

    /**
     * Obtiene el valor del atributo logMode.
     *
     * @return el valor del atributo logMode.
     */
    public boolean isLogMode() {
        return logMode;
    }

    /**
     * Establece el valor del atributo logMode.
     *
     * @param logMode nuevo valor del atributo logMode.
     */
    public void setLogMode(boolean logMode) {
        this.logMode = logMode;
    }

    /**
     * Obtiene el valor del atributo iniciarServicios.
     *
     * @return el valor del atributo iniciarServicios.
     */
    public boolean isIniciarServicios() {
        return iniciarServicios;
    }

    /**
     * Establece el valor del atributo iniciarServicios.
     *
     * @param iniciarServicios nuevo valor del atributo iniciarServicios.
     */
    public void setIniciarServicios(boolean iniciarServicios) {
        this.iniciarServicios = iniciarServicios;
    }

    /**
     * Obtiene el valor del atributo silenceMode.
     *
     * @return el valor del atributo silenceMode.
     */
    public boolean isSilenceMode() {
        return silenceMode;
    }

    /**
     * Establece el valor del atributo silenceMode.
     *
     * @param silenceMode nuevo valor del atributo silenceMode.
     */
    public void setSilenceMode(boolean silenceMode) {
        this.silenceMode = silenceMode;
    }

    /**
     * Obtiene el valor del atributo timelapse.
     *
     * @return el valor del atributo timelapse.
     */
    public int getTimelapse() {
        return timelapse;
    }

    /**
     * Establece el valor del atributo timelapse.
     *
     * @param timelapse nuevo valor del atributo timelapse.
     */
    public void setTimelapse(int timelapse) {
        this.timelapse = timelapse;
    }

    /**
     * Obtiene el valor del atributo autoupdate.
     *
     * @return el valor del atributo autoupdate.
     */
    public boolean isAutoupdate() {
        return autoupdate;
    }

    /**
     * Establece el valor del atributo autoupdate.
     *
     * @param autoupdate nuevo valor del atributo autoupdate.
     */
    public void setAutoupdate(boolean autoupdate) {
        this.autoupdate = autoupdate;
    }

    public boolean isPrestashop() {
        return prestashop;
    }

    public void setPrestashop(boolean prestashop) {
        this.prestashop = prestashop;
    }

    public boolean isSubidaAlt() {
        return subidaAlt;
    }

    public void setSubidaAlt(boolean subidaAlt) {
        this.subidaAlt = subidaAlt;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order. A new field must be added here as well, or it
        // will not appear in logged output.
        return "ProgramConfig{" + "logMode=" + logMode + ", iniciarServicios=" + iniciarServicios + ", silenceMode=" + silenceMode + ", timelapse=" + timelapse + ", autoupdate=" + autoupdate + ", prestashop=" + prestashop + ", subidaAlt=" + subidaAlt + '}';
    }
    
    
    
}
