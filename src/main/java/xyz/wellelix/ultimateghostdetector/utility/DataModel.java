package xyz.wellelix.ultimateghostdetector.utility;

/**this is the data model**/
public class DataModel {

    /**
     * Set only by the constructor. This class has no accessor for it.
     */
    private int anInt;

    /**construct new instance**/
    public DataModel(int anInt) {
        this.anInt = anInt;
    }
}
