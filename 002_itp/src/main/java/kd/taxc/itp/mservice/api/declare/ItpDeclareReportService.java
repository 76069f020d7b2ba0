package kd.taxc.itp.mservice.api.declare;

/**
 * 生成底稿
 *
 */
public interface ItpDeclareReportService {

    /**
     * 生成底稿
     */
    String generate(String request);
}
