package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class representing Transaction Data Change from Device
 * Comes encapsulated with Transaction
 */
public class TransactionDatachange {
    /**
     * Reasons/Causes for transaction Data Change
     */
    public enum Reason {

        /**
         * None reason
         */
        NONE(0x00),
        /**
         * Callback, when myOne card was recognized
         */
        MYONE_CARD_DETECTED(0x01),
        /**
         * Callback, when bonus card was recognized
         */
        BONUS_CARD_DETECTED(0x02);
        private int code;

        /**
         * Get Reason enum by integer code
         *
         * @param code integer value representing Reason to be returned
         * @return Reason representing code
         */
        public static Reason getByCode(long code) {
            // Unknown codes fall through the scan and return null, so callers get a null reason
            // rather than an exception.
            for (int i = 0; i < values().length; i++) {
                if (values()[i].code == code) {
                    return values()[i];
                }
            }
            return null;
        }

        Reason(int code) {
            this.code = code;
        }


        /**
         * Getter for enum code value
         *
         * @return byte value
         */
        public byte getCode() {
            // Every defined code is between 0x00 and 0x02, so the narrowing cast to byte loses
            // nothing.
            return (byte) code;
        }
    }

    /**
     * Getter for transaction data change reason
     *
     * @return TransactionDatachange.Reason enum
     * @see Reason
     */
    public Reason getReason() {
        return reason;
    }

    /**
     * Getter for transaction data change data
     *
     * @return byte[] represents different meaning depending on reason:
     * <ol>
     * <li>NONE: <code>null</code> value</li>
     * <li>BONUS_CARD_DETECTED: bonus card brand number</li>
     * <li>MYONE_CARD_DETECTED: MyOne Discount code </li>
     * </ol>
     */
    public byte[] getReasonData() {
        return reasonData;
    }

    /**
     * Getter for current transaction
     *
     * @return transaction in which is changed data
     */
    public Transaction getTransaction() {
        return transaction;
    }

    protected Reason reason;
    protected byte[] reasonData;
    protected Transaction transaction;
    private Device device;

    /**
     * Walks the top-level TLV list and builds one instance for each TAG_TrxDataChangeReason
     * element found inside a TAG_SetTrxDataChangeReason set. The result is an empty array when no
     * such element is present. Each instance is bound to the device's running transaction at the
     * moment it is parsed.
     */
    static TransactionDatachange[] parseTransacationDatachangeRequest(byte[] data, Device device) throws KITExceptionInvalidOperation {
        ArrayList<TransactionDatachange> list = new ArrayList<TransactionDatachange>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        while (inputStream.available() > 0) {
            try {
                int type = EMVDER.readTag(inputStream);
                int length = EMVDER.readLength(inputStream);
                switch (Tag.getByCode(type)) {
                    case TAG_SetTrxDataChangeReason:
                        TLVBinary elementT;
                        // The set's value is read into its own stream, so reading the nested
                        // elements stops at the end of the set and never runs into the next
                        // top-level tag.
                        ByteArrayInputStream reasonStream = new ByteArrayInputStream(EMVDER.readValue(length, inputStream));
                        while (reasonStream.available() > 0) {
                            elementT = EMVDER.readElement(reasonStream);
                            if (Tag.getByCode(elementT.tag) == Tag.TAG_TrxDataChangeReason) {
                                list.add(new TransactionDatachange(elementT.value, device));
                            }
                        }
                        break;
                    default:
                        EMVDER.readValue(length, inputStream);
                }
            } catch (IOException e) {
                // Stream errors are rethrown with their original message, and any instances parsed
                // so far are discarded.
                throw new KITExceptionInvalidOperation(e.getMessage());
            }
        }
        return list.toArray(new TransactionDatachange[list.size()]);
    }

    TransactionDatachange(byte value[], Device device) throws KITExceptionInvalidOperation {
        this.device = device;
        // The transaction is taken from the device when the element is parsed, not when the
        // response is sent.
        transaction = this.device.getRunningTransaction();
        ByteArrayInputStream tlv = new ByteArrayInputStream(value);
        try {
            while (tlv.available() > 0) {
                int type = EMVDER.readTag(tlv);
                int length = EMVDER.readLength(tlv);
                switch (Tag.getByCode(type)) {
                    case TAG_TrxDataChangeReasonCode: {
                        // The reason code is BCD encoded. An unknown code leaves the reason null.
                        reason = Reason.getByCode(EMVDER.readBCD(length, tlv));
                        break;
                    }
                    case TAG_MyOneDiscountCode: {
                        // The discount code is kept only when the reason element came earlier in
                        // the same element and is MYONE_CARD_DETECTED. Tag order matters here.
                        if (reason == Reason.MYONE_CARD_DETECTED) {
                            // Only the low 8 bits of the decoded BCD value are kept, as a one-byte
                            // array. For example, BCD 42 becomes {0x2A}.
                            reasonData = new byte[]{(byte) EMVDER.readBCD(length, tlv)};
                        } else {
                            EMVDER.readValue(length, tlv);
                        }
                        break;
                    }
                    case TAG_BonusCardBrandNumber: {
                        // Same ordering rule as above: the brand number is kept only after a
                        // BONUS_CARD_DETECTED reason.
                        if (reason == Reason.BONUS_CARD_DETECTED) {
                            reasonData = new byte[]{(byte) EMVDER.readBCD(length, tlv)};
                        } else {
                            EMVDER.readValue(length, tlv);
                        }
                        break;
                    }
                    default:
                        EMVDER.readValue(length, tlv);
                }
            }
        } catch (IOException e) {
            // The IOException message is replaced by a fixed text.
            throw new KITExceptionInvalidOperation("Memory stream error");
        }
    }

    /**
     * Only the two card reasons carry the authorised amount back to the device. NONE and an
     * unknown reason produce an empty payload.
     */
    private byte[] constructResponseTLV(Transaction transaction) throws KITExceptionInvalidOperation {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (reason != null)
        switch (reason) {
            case MYONE_CARD_DETECTED:
            case BONUS_CARD_DETECTED:
                try {
                    EMVDER.writeElement(Tag.EMV_TAG_AmtAuth.getCode(), transaction.getAmountAuth(), true, data);
                } catch (IOException e) {
                    throw new KITExceptionInvalidOperation(e.getMessage());
                }
                break;
        }
        return data.toByteArray();
    }

    /**
     * Callback for Transaction Datachange
     *
     * @param transaction transaction whose authorised amount is sent back to the device
     * @throws KITExceptionInvalidOperation throws when any frame anomaly occurred
     */
    public void response(Transaction transaction) throws KITExceptionInvalidOperation {
        device.sendFrame(
                Frame.Type.Transaction_Datachange_response,
                constructResponseTLV(transaction),
                true);
    }

    @Override
    public String toString() {
        // Reason data is printed as hex. For a card reason with data 0x2A this shows "2A".
        return "reason:" + getReason() + "\n" +
                "reasonData:" + Conversions.byteArrayToHexString(getReasonData()) + "\n" +
                "transaction:" + getTransaction().toString();
    }
}
