/*
 * Holds one product order that a Builder assembles field by field. The builder starts from
 * defaults and its setters record pending values. create() then copies them into a new
 * immutable-by-API order and derives the total price. Orders expose only getters, so each order
 * stays a snapshot of the builder at the moment create() ran.
 */
package com.zenvetia.viatalkbt.advertisement;

public class PPMarketOrder {
    private String mProductName;
    private int mProductCount;
    private int mProductUnitPrice;
    /**
     * Has no setter or builder counterpart; it is filled only in create() as unit price times
     * count.
     */
    private int mProductTotalPrice;

    private String mCustomerName;
    private String mCustomerPhone;

    private boolean mIsNeedBusinessNumber;
    private String mBusinessNumber;
    private String mBusinessTitle;

    private String mNote;
    private String mFamilyStoreNumber;
    private String mInfo;

    /**
     * Private, so the only way to obtain an instance is Builder.create().
     */
    private PPMarketOrder() {
    }

    public String getProductName() {
        return mProductName;
    }

    public int getProductCount() {
        return mProductCount;
    }

    public int getProductUnitPrice() {
        return mProductUnitPrice;
    }

    public int getProductTotalPrice() {
        return mProductTotalPrice;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getCustomerPhone() {
        return mCustomerPhone;
    }

    public boolean getIsNeedBusinessNumber() {
        return mIsNeedBusinessNumber;
    }

    public String getBusinessNumber() {
        return mBusinessNumber;
    }

    public String getBusinessTitle() {
        return mBusinessTitle;
    }

    public String getFamilyStoreNumber() {
        return mFamilyStoreNumber;
    }

    public String getInfo() {
        return mInfo;
    }

    public String getNote() {
        return mNote;
    }

    /**
     * Accumulates order values without validation; setters accept null strings and zero or
     * negative counts and prices as given.
     */
    public static class Builder {

        private String mProductName;
        private int mProductCount;
        private int mProductUnitPrice;

        private String mCustomerName;
        private String mCustomerPhone;

        private boolean mIsNeedBusinessNumber;
        private String mBusinessNumber;
        private String mBusinessTitle; //抬頭

        private String mNote;
        private String mFamilyStoreNumber;
        private String mInfo;

        /**
         * Defaults give a count of 1, a unit price of 1290 and empty strings, so an order built
         * without setters totals 1290. Product name stays null and the business-number flag stays
         * false.
         */
        public Builder() {
            mProductCount = 1;
            mProductUnitPrice = 1290;

            mCustomerName = "";
            mCustomerPhone = "";

            mBusinessNumber = "";
            mBusinessTitle = "";

            mNote = "";
            mFamilyStoreNumber = "";
            mInfo = "";
        }

        /**
         * Can be called repeatedly; each call yields a separate order, and later setter calls on
         * this builder do not change orders already created.
         */
        public PPMarketOrder create() {
            PPMarketOrder ppMarketOrder = new PPMarketOrder();
            ppMarketOrder.mProductName = mProductName;
            ppMarketOrder.mProductCount = mProductCount;
            ppMarketOrder.mProductUnitPrice = mProductUnitPrice;
            // Computed with int arithmetic at this moment, e.g. count 3 at unit price 1290 gives
            // 3870; a product beyond the int range wraps silently.
            ppMarketOrder.mProductTotalPrice = mProductUnitPrice * mProductCount;

            ppMarketOrder.mCustomerName = mCustomerName;
            ppMarketOrder.mCustomerPhone = mCustomerPhone;

            ppMarketOrder.mIsNeedBusinessNumber = mIsNeedBusinessNumber;
            ppMarketOrder.mBusinessNumber = mBusinessNumber;
            ppMarketOrder.mBusinessTitle = mBusinessTitle;

            ppMarketOrder.mNote = mNote;
            ppMarketOrder.mFamilyStoreNumber = mFamilyStoreNumber;
            ppMarketOrder.mInfo = mInfo;
            return ppMarketOrder;
        }

        public void setProductName(String productName) {
            mProductName = productName;
        }

        public void setProductCount(int productCount) {
            mProductCount = productCount;
        }

        public void setProductUnitPrice(int productUnitPrice) {
            mProductUnitPrice = productUnitPrice;
        }

        public void setCustomerName(String customerName) {
            mCustomerName = customerName;
        }

        public void setCustomerPhone(String customerPhone) {
            mCustomerPhone = customerPhone;
        }

        public void setIsNeedBusinessNumber(boolean isNeedBusinessNumber) {
            mIsNeedBusinessNumber = isNeedBusinessNumber;
        }

        public void setBusinessNumber(String businessNumber) {
            mBusinessNumber = businessNumber;
        }

        /**
         * Writes mBusinessTitle, so the value is read back through getBusinessTitle on the builder
         * or the order.
         */
        public void setBusinessName(String businessName) {
            mBusinessTitle = businessName;
        }

        public void setNote(String note) {
            mNote = note;
        }

        public void setFamilyStoreNumber(String familyStoreNumber) {
            mFamilyStoreNumber = familyStoreNumber;
        }

        public void setInfo(String info) {
            mInfo = info;
        }

        /**
         * Builder getters report the pending values before create(), not those of any order
         * already built.
         */
        public String getProductName() {
            return mProductName;
        }

        public int getProductUnitPrice() {
            return mProductUnitPrice;
        }

        public int getProductCount() {
            return mProductCount;
        }

        public String getCustomerName() {
            return mCustomerName;
        }

        public String getCustomerPhone() {
            return mCustomerPhone;
        }

        public boolean getIsNeedBusinessNumber() {
            return mIsNeedBusinessNumber;
        }

        public String getBusinessNumber() {
            return mBusinessNumber;
        }

        public String getBusinessTitle() {
            return mBusinessTitle;
        }

        public String getNote() {
            return mNote;
        }

        public String getFamilyStoreNumber() {
            return mFamilyStoreNumber;
        }
    }
}
