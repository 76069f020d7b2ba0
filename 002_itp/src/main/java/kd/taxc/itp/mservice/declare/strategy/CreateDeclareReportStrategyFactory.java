/*
 * Looks up a strategy for building a declaration report from a type code by scanning the enum
 * constants, returning the strategy stored on the first constant whose code matches. Each constant
 * holds one strategy object created when the enum loads, so every caller shares it.
 */
package kd.taxc.itp.mservice.declare.strategy;

public class CreateDeclareReportStrategyFactory {

    public static AbstractCreateDeclareReportStrategy getStrategy(String type) {
        for (CreclareReportStrategyEnum creclareReportStrategy : CreclareReportStrategyEnum.values()) {
            // Matching ignores case, so "SDSJT_BD" selects the sdsjt_bd entry; a null type throws
            // NullPointerException here.
            if (type.equalsIgnoreCase(creclareReportStrategy.getType())) {
                return creclareReportStrategy.getCreateDeclareReportStrategy();
            }
        }
        // Unknown codes yield null, which callers must check.
        return null;
    }

    enum CreclareReportStrategyEnum {


        SDSJT_JT("sdsjt_jt", new ItpJtCreateDeclareReportStrategy()),

        /**
         * Both codes map to the same strategy class, though each constant owns a separate
         * instance.
         */
        SDSJT_BD("sdsjt_bd", new ItpJtCreateDeclareReportStrategy());


        private String type;

        private AbstractCreateDeclareReportStrategy createDeclareReportStrategy;

        CreclareReportStrategyEnum(String type, AbstractCreateDeclareReportStrategy createDeclareReportStrategy) {
            this.type = type;
            this.createDeclareReportStrategy = createDeclareReportStrategy;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public AbstractCreateDeclareReportStrategy getCreateDeclareReportStrategy() {
            return createDeclareReportStrategy;
        }

        /**
         * Changing a constant here changes what later getStrategy calls return.
         */
        public void setCreateDeclareReportStrategy(AbstractCreateDeclareReportStrategy createDeclareReportStrategy) {
            this.createDeclareReportStrategy = createDeclareReportStrategy;
        }

    }

}
