package kd.taxc.itp.mservice.api.provision;

/**
 *
 *  自动化计提
 *
 */
public interface TaxprovisionService {

    /**
     * 自动化计提
     */
    String createTaxprovision(String paramsJson);
}
