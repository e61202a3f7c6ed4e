/*
 * A public entry point to DefaultApiClient that sends requests and URLs exactly as given.
 */
package kd.bos.api.client.impl;

/**
 * for external
 */
public class ExternalApiClient extends DefaultApiClient{

    /**
     * use default option:Option
     */
    public ExternalApiClient(){

    }

    public ExternalApiClient(Option option){
        super(option);
    }
}
