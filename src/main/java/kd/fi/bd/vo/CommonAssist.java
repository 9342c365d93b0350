/*
 * One common-dimension row of an account table (comassistentry). Lists of these are compared
 * element by element, so equals and hashCode cover every field.
 */
package kd.fi.bd.vo;

import java.util.Objects;

/**
 * All fields are final and set once in the constructor, so an instance's equality and hash never
 * change after it is built.
 */
public class CommonAssist {

    private final String number;
    private final String name;
    private final String valueSourceType;
    /**
     * Rows built by AccountTableUtil store the referenced pk here, not the record, so two rows
     * pointing at the same id compare equal.
     */
    private final Object valueSource;
    private final boolean isBalance;
    private final boolean isRequire;

    public CommonAssist(String number, String name, String valueSourceType, Object valueSource, boolean isBalance,
                        boolean isRequire) {
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.isBalance = isBalance;
        this.isRequire = isRequire;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Object getValueSource() {
        return valueSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommonAssist)) {
            return false;
        }
        CommonAssist other = (CommonAssist) o;
        // A row that differs only in isBalance or isRequire is unequal. List.equals over these
        // rows therefore notices a flag change even when number, name and source match.
        return isBalance == other.isBalance && isRequire == other.isRequire && Objects.equals(number, other.number)
                && Objects.equals(name, other.name) && Objects.equals(valueSourceType, other.valueSourceType)
                && Objects.equals(valueSource, other.valueSource);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal rows always share a hash.
        return Objects.hash(number, name, valueSourceType, valueSource, isBalance, isRequire);
    }
}
