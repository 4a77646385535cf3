/*
 * Wraps a builder that holds one integer size, 2 unless setSize is called. getSize reads that size
 * back through the builder.
 */
package com.lordavia.ad.base;

public class AdSize {

    /**
     * The builder itself is kept, not a copy of its size, so calling setSize on the same builder
     * after build changes what this instance returns.
     */
    private Builder builder;
    public AdSize(Builder builder){
        this.builder = builder;
    }
    public int getSize(){
        return builder.size;
    }

    public static class Builder{

        private int size = 2;

        public Builder setSize(int size){
            this.size = size;
            return this;
        }

        public AdSize build(){
            return new AdSize(this);
        }

    }
}
