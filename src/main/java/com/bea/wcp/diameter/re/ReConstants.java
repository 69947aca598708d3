/*
 * Defines the Re application id, the AVP codes, the attributes used by the message classes and the
 * three request/answer command pairs. Each pair shares one command code and one message factory,
 * which maps that code to its request and answer classes for both decoded bytes and locally built
 * messages. Java runs static initializers in textual order, so the application id and the three
 * factories are created before the Command.define calls that use them.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class ReConstants {
    /**
     * Application id shared by ReApplication and ReSimulator; its number is also passed to every
     * Command.define below.
     */
    public static final ApplicationId RE_APPLICATION_ID = new ApplicationId(16777218, false, new int[] { 10415 });

    /**
     * Codes in the 10001 to 10060 and 10300 ranges are used directly as AVP codes; PRQ.validateAvp
     * switches on CODE_ACTUAL_TIME and CODE_SERVICE_RATING.
     */
    public static final int CODE_ACTUAL_TIME = 10001;

    public static final int CODE_BEGIN_TIME = 10002;

    public static final int CODE_FIRST_REQUEST = 10003;

    public static final int CODE_SERVICE_RATING = 10004;

    public static final int CODE_DESTINATION_ID = 10006;

    public static final int CODE_DESTINATION_ID_TYPE = 10007;

    public static final int CODE_DESTINATION_ID_DATA = 10008;

    public static final int CODE_SERVICE_INFO = 10009;

    public static final int CODE_EXTENSION = 10010;

    public static final int CODE_PRICE = 10011;

    public static final int CODE_BILLING_INFO = 10012;

    public static final int CODE_TARIFF_SWITCH_TIME = 10013;

    /**
     * Codes below 10000 are listed here next to the numbered range.
     */
    public static final int CODE_CURRENT_TARIFF = 2056;

    public static final int CODE_CURRENCY_CODE = 425;

    public static final int CODE_SCALE_FACTOR = 2059;

    public static final int CODE_RATE_ELEMENT = 2058;

    public static final int CODE_CC_UNIT_TYPE = 454;

    public static final int CODE_REASON_CODE = 2316;

    public static final int CODE_UNIT_VALUE = 445;

    public static final int CODE_UNIT_COST = 2061;

    public static final int CODE_UNIT_QUOTA_THRESH = 1226;

    public static final int CODE_VALUE_DIGITS = 447;

    public static final int CODE_EXPONENT = 429;

    public static final int CODE_NEXT_TARIFF = 2057;

    public static final int CODE_EXPIRY_TIME = 10016;

    public static final int CODE_VALID_UNITS = 10017;

    public static final int CODE_MONETARY_TARIFF_AFTER_VALID_UNITS = 10018;

    public static final int CODE_MONETARY_TARIFF = 10053;

    public static final int CODE_E_PARAM_E1 = 10054;

    public static final int CODE_E_PARAM_E2 = 10055;

    public static final int CODE_E_PARAM_E3 = 10056;

    public static final int CODE_E_PARAM_E4 = 10057;

    public static final int CODE_E_PARAM_E5 = 10058;

    public static final int CODE_E_PARAM_E6 = 10059;

    public static final int CODE_E_PARAM_E7 = 10060;

    public static final int CODE_COUNTER = 10022;

    public static final int CODE_COUNTER_ID = 10023;

    public static final int CODE_COUNTER_VALUE = 10024;

    public static final int CODE_COUNTER_EXPIRY_DATE = 10025;

    public static final int CODE_BASIC_PRICE_TIME_STAMP = 10026;

    public static final int CODE_BASIC_PRICE = 10027;

    public static final int CODE_COUNTER_PRICE = 10028;

    public static final int CODE_COUNTER_TYPE = 10029;

    public static final int CODE_COUNTER_CHANGE = 10030;

    public static final int CODE_SET_COUNTER_TO = 10031;

    public static final int CODE_COUNTER_TARIFF = 10032;

    public static final int CODE_COUNTER_CHANGE_PER_SESSION = 10033;

    public static final int CODE_COUNTER_CHANGE_P_CONSUMED_SU = 10034;

    public static final int CODE_COUNTER_CHANGE_F_FIRST_TU = 10035;

    public static final int CODE_COUNTER_CHANGE_P_SUBQ_CTU = 10036;

    public static final int CODE_COUNTER_CHANGE_P_CHRG_VU = 10037;

    public static final int CODE_COUNTER_CHANGE_F_FIRST_CTUAS = 10038;

    public static final int CODE_COUNTER_CHANGE_P_CHRG_VUAS = 10039;

    public static final int CODE_COUNTER_CHANGE_P_SUBQ_CTUAS = 10300;

    public static final int CODE_COUNTER_THRESH = 10040;

    public static final int CODE_REQ_COUNTERS = 10041;

    public static final int CODE_REQ_STYPE = 10042;

    public static final int CODE_IMPACT_COUNTER = 10043;

    public static final int CODE_COUNTER_VAL_BEG = 10044;

    public static final int CODE_COUNTER_VAL_CHG = 10045;

    public static final int CODE_COUNTER_VAL_END = 10046;

    public static final int CODE_REQ_UNITS = 10047;

    public static final int CODE_CON_UNITS = 10048;

    public static final int CODE_CON_UNITS_ATS = 10049;

    public static final int CODE_MONETORY_QUOTA = 10050;

    public static final int CODE_MIN_REQ_UNITS = 10051;

    public static final int CODE_ALLOWED_UNITS = 10052;

    /**
     * These three codes equal the literals given to Command.define, checked in the factory
     * asserts, and matched in the ReSimulator request switch.
     */
    public static final int CODE_PRQ = 10306;

    public static final int CODE_SUQ = 10307;

    public static final int CODE_TRQ = 10308;

    /**
     * Each attribute binds a code to a name and a value type, which fixes how getDate, getInt or
     * getString and setValue read and write the AVP.
     */
    public static final Attribute ACTUAL_TIME = Attribute.define(CODE_ACTUAL_TIME, "ActualTime", Type.TIME);

    public static final Attribute SERVICE_RATING = Attribute.define(CODE_SERVICE_RATING, "Service-Rating", Type.GROUPED);

    /**
     * Service-Identifier and Subscription-Id have no CODE_ constant; PRQ.validateAvp matches
     * Subscription-Id with the literal 443.
     */
    public static final Attribute SERVICE_ID = Attribute.define(439, "Service-Identifier", Type.UNSIGNED32);

    /**
     * Grouped, so PRQ stores Subscription-Id-Type and Subscription-Id-Data inside it as children.
     */
    public static final Attribute SUBSCRIPTION_ID = Attribute.define(443, "Subscription-Id", Type.GROUPED);

    public static final Attribute COUNTER = Attribute.define(CODE_COUNTER, "Counter", Type.GROUPED);

    public static final Attribute COUNTER_ID = Attribute.define(CODE_COUNTER_ID, "CounterID", Type.INTEGER32);

    public static final Attribute COUNTER_VALUE = Attribute.define(CODE_COUNTER_VALUE, "CounterValue", Type.INTEGER32);

    public static final Attribute COUNTER_VAL_BEG = Attribute.define(CODE_COUNTER_VAL_BEG, "CounterValueBegin", Type.INTEGER32);

    public static final Attribute COUNTER_VAL_CHG = Attribute.define(CODE_COUNTER_VAL_CHG, "CounterValueChange", Type.INTEGER32);

    public static final Attribute COUNTER_VAL_END = Attribute.define(CODE_COUNTER_VAL_END, "CounterValueEnd", Type.INTEGER32);

    public static final Attribute DESTINATION_ID = Attribute.define(CODE_DESTINATION_ID, "DestinationID", Type.GROUPED);

    public static final Attribute DESTINATION_ID_TYPE = Attribute.define(CODE_DESTINATION_ID_TYPE, "DestinationIDType", Type.INTEGER32);

    public static final Attribute DESTINATION_ID_DATA = Attribute.define(CODE_DESTINATION_ID_DATA, "DestinationIDData", Type.STRING);

    public static final Attribute SUBSCRIPTION_ID_TYPE = Attribute.define(450, "Subscription-Id-Type", Type.INTEGER32);

    public static final Attribute SUBSCRIPTION_ID_DATA = Attribute.define(444, "Subscription-Id-Data", Type.STRING);

    /**
     * Bound to both Re-PRQ and Re-PRS: the ByteBuffer methods decode incoming messages, and the
     * other two build outgoing ones. Answers built from a request become PRS objects that reuse
     * the request's Service-Rating AVP.
     */
    private static MessageFactory REFACTORY_PRQ = new MessageFactory() {
        public Request createRequest(ByteBuffer bb, Connection c) {
            return new PRQ(bb, c);
        }

        public Answer createAnswer(ByteBuffer bb, Connection c) {
            return new PRS(bb, c);
        }

        public Request createRequest(Node node, Command cmd, int applicationId, String sessionId) {
            // Guards against the factory being used for a command other than 10306 when assertions
            // are enabled.
            assert cmd.isRequest() && cmd.getCode() == 10306;
            return new PRQ(node, applicationId, sessionId);
        }

        public Answer createAnswer(Request request, ResultCode resultCode) {
            assert request instanceof PRQ;
            return new PRS((PRQ)request, resultCode);
        }
    };

    /**
     * Same arrangement for code 10307, producing SUQ and SUS.
     */
    private static MessageFactory REFACTORY_SUQ = new MessageFactory() {
        public Request createRequest(ByteBuffer bb, Connection c) {
            return new SUQ(bb, c);
        }

        public Answer createAnswer(ByteBuffer bb, Connection c) {
            return new SUS(bb, c);
        }

        public Request createRequest(Node node, Command cmd, int applicationId, String sessionId) {
            assert cmd.isRequest() && cmd.getCode() == 10307;
            return new SUQ(node, applicationId, sessionId);
        }

        public Answer createAnswer(Request request, ResultCode resultCode) {
            assert request instanceof SUQ;
            return new SUS((SUQ)request, resultCode);
        }
    };

    /**
     * Same arrangement for code 10308, producing TRQ and TRS.
     */
    private static MessageFactory REFACTORY_TRQ = new MessageFactory() {
        public Request createRequest(ByteBuffer bb, Connection c) {
            return new TRQ(bb, c);
        }

        public Answer createAnswer(ByteBuffer bb, Connection c) {
            return new TRS(bb, c);
        }

        public Request createRequest(Node node, Command cmd, int applicationId, String sessionId) {
            assert cmd.isRequest() && cmd.getCode() == 10308;
            return new TRQ(node, applicationId, sessionId);
        }

        public Answer createAnswer(Request request, ResultCode resultCode) {
            assert request instanceof TRQ;
            return new TRS((TRQ)request, resultCode);
        }
    };

    /**
     * Request and answer share code 10306 and the same factory; they differ only in name and in
     * the first boolean, true for the request.
     */
    public static final Command PRQ = Command.define(10306, ReConstants.RE_APPLICATION_ID.getNum(), "Re-PRQ", true, true,
            ReConstants.REFACTORY_PRQ);

    /**
     * Bound to the PRQ factory because one factory creates both sides of the exchange.
     */
    public static final Command PRS = Command.define(10306, ReConstants.RE_APPLICATION_ID.getNum(), "Re-PRS", false, true,
            ReConstants.REFACTORY_PRQ);

    public static final Command SUQ = Command.define(10307, ReConstants.RE_APPLICATION_ID.getNum(), "Re-SUQ", true, true,
            ReConstants.REFACTORY_SUQ);

    public static final Command SUS = Command.define(10307, ReConstants.RE_APPLICATION_ID.getNum(), "Re-SUS", false, true,
            ReConstants.REFACTORY_SUQ);

    public static final Command TRQ = Command.define(10308, ReConstants.RE_APPLICATION_ID.getNum(), "Re-TRQ", true, true,
            ReConstants.REFACTORY_TRQ);

    public static final Command TRS = Command.define(10308, ReConstants.RE_APPLICATION_ID.getNum(), "Re-TRS", false, true,
            ReConstants.REFACTORY_TRQ);
}
