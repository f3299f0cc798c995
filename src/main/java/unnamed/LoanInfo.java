/*
 * Holds one active loan as three strings; only the loan number and product type have getters.
 */
package unnamed;

/**
 * One active loan: number, product type and amount payable.
 */
public class LoanInfo {

    private String loanNumber;
    private String loanType;
    private String amountPayable;

    /**
     * Arguments are positional: Deposit passes loan_no, product_type, amount_payable in that
     * order.
     */
    public LoanInfo(String loanNumber, String loanType, String amountPayable) {
        this.loanNumber = loanNumber;
        this.loanType = loanType;
        this.amountPayable = amountPayable;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public String getLoanType() {
        return loanType;
    }
}
