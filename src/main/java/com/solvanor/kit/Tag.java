/*
 * Gives names to numeric tag codes from several families that share one int space: EMV tags, tags
 * named with a plain TAG_ prefix, ASN.1 universal types, EP2TAG tags and loyalty tags. Each
 * constant stores its code, which getCode returns. getByCode goes the other way by scanning the
 * constants in declaration order and returning the first whose code matches exactly, or UNKNOWN
 * when none does. So declaration order decides which name a shared code resolves to. The int holds
 * the tag bytes right-aligned, from one byte such as 0x5A up to three bytes such as 0x9F8100.
 */
package com.solvanor.kit;

/**
 * Enumeration to identify tags.
 */
enum Tag
{
	/** reserved value for unknown tags */
	UNKNOWN                        (0x00FFFFFF),  // reserved value for unknown tags
	
	// ======================================================================
	// Primitive tags
	// ======================================================================
	EMV_TAG_IIN                    (0x00000042),
	/**
	 * Single-byte codes sit in the lowest byte, so a caller must pack the tag the same way: byte
	 * 4F becomes 0x4F, and a byte shifted elsewhere in the int fails the exact comparison in
	 * getByCode.
	 */
	EMV_TAG_AIDICC                 (0x0000004F), 
	EMV_TAG_AppLabel               (0x00000050), 
	EMV_TAG_Track1Data             (0x00000056), 
	EMV_TAG_Track2EqData           (0x00000057), 
	EMV_TAG_AppPAN                 (0x0000005A), 

	// Constructed tags
	EMV_TAG_AppTmpl                (0x00000061),   	 
	EMV_TAG_FCITmpl                (0x0000006F),   	 
	EMV_TAG_AEFTmpl                (0x00000070),   	 
	EMV_TAG_IssScriptTmpl1         (0x00000071),   	 
	EMV_TAG_IssScriptTmpl2         (0x00000072),   	 
	EMV_TAG_DirDscrTmpl            (0x00000073),
	EMV_TAG_RspMsgTmpl2            (0x00000077),    	 
	EMV_TAG_RspMsgTmpl1            (0x00000080),

	// Primitive tags	 
	EMV_TAG_AmtAuthBin             (0x00000081),
	EMV_TAG_AIP                    (0x00000082),
	EMV_TAG_CmdTmpl                (0x00000083),
	EMV_TAG_DFName                 (0x00000084),
	EMV_TAG_IssScriptCmd           (0x00000086),
	EMV_TAG_API                    (0x00000087),   	 
	EMV_TAG_SFI                    (0x00000088),   	 
	EMV_TAG_AuthC                  (0x00000089),   	 
	EMV_TAG_ARC                    (0x0000008A),   	 
	EMV_TAG_CDOL2                  (0x0000008D),   	 
	EMV_TAG_CVMList                (0x0000008E),   	 
	EMV_TAG_CAPubKeyIndICC         (0x0000008F),   	 
	EMV_TAG_IssPubKeyCert          (0x00000090),   	 
	EMV_TAG_IssAuthData            (0x00000091),   	 
	EMV_TAG_IssPubKeyRmd           (0x00000092),   	 
	EMV_TAG_SgndStatAppData        (0x00000093),   	 
	EMV_TAG_AFL                    (0x00000094),   	 
	EMV_TAG_TVR                    (0x00000095),   	 
	EMV_TAG_TDOL                   (0x00000097),   	 
	EMV_TAG_TCHash                 (0x00000098),   	 
	EMV_TAG_TrxPINData             (0x00000099),   	 
	EMV_TAG_TrxDate                (0x0000009A),   	 
	EMV_TAG_TSI                    (0x0000009B),   	 
	EMV_TAG_TrxType                (0x0000009C),    	 
	EMV_TAG_DDFName                (0x0000009D),
	EMV_TAG_FCIPropTmpl            (0x000000A5),
	EMV_TAG_TrxAmt                 (0x000000C1),
	 
	// Primitive tags	 
	EMV_TAG_CHName                 (0x00005F20),   	 
	EMV_TAG_AppExpDate             (0x00005F24),   	 
	EMV_TAG_AppEffDate             (0x00005F25),   	 
	EMV_TAG_IssCntryC              (0x00005F28),   	 
	EMV_TAG_TrxCurrC               (0x00005F2A),   	 
	EMV_TAG_LangPref               (0x00005F2D),   	 
	EMV_TAG_SC                     (0x00005F30),   	 
	EMV_TAG_AppPANSeq              (0x00005F34),   	 
	EMV_TAG_TrxCurrExp             (0x00005F36),   	 
	EMV_TAG_IssURL                 (0x00005F50),   	 
	EMV_TAG_IBAN                   (0x00005F53),   	 
	EMV_TAG_BIC                    (0x00005F54),   	 
	EMV_TAG_IssCntrCAlpha2         (0x00005F55),   	 
	EMV_TAG_IssCntrCAlpha3         (0x00005F56),   	 
	EMV_TAG_AccountType            (0x00005F57),   	 

	/**
	 * Two-byte codes keep their first byte in the second-lowest position, so bytes 9F 02 pack to
	 * 0x9F02, which getByCode resolves to EMV_TAG_AmtAuth.
	 */
	EMV_TAG_AcqID                  (0x00009F01),
	EMV_TAG_AmtAuth                (0x00009F02),
	EMV_TAG_AmtOther               (0x00009F03),
	EMV_TAG_AmtOtherBin            (0x00009F04),
	EMV_TAG_AppDscrData            (0x00009F05),
	EMV_TAG_AID                    (0x00009F06),
	EMV_TAG_AUC                    (0x00009F07),
	EMV_TAG_AppVersNumICC          (0x00009F08),
	EMV_TAG_AppVersNumTrm          (0x00009F09),
	EMV_TAG_CHNameExt              (0x00009F0B),
	EMV_TAG_IACDef                 (0x00009F0D),
	EMV_TAG_IACDen                 (0x00009F0E),
	EMV_TAG_IACOnl                 (0x00009F0F),
	EMV_TAG_IssAppData             (0x00009F10),
	EMV_TAG_IssCTabInd             (0x00009F11),
	EMV_TAG_AppPrefName            (0x00009F12),
	EMV_TAG_LATC                   (0x00009F13),
	EMV_TAG_LowOffLim              (0x00009F14),
	EMV_TAG_MctCatC                (0x00009F15),
	EMV_TAG_MctID                  (0x00009F16),
	EMV_TAG_PINTryCnt              (0x00009F17),
	EMV_TAG_IssScriptID            (0x00009F18),
	EMV_TAG_TrmCntryC              (0x00009F1A),
	EMV_TAG_TrmFloorLimit          (0x00009F1B),
	EMV_TAG_TrmID                  (0x00009F1C),
	EMV_TAG_TrmRiskMgmtData        (0x00009F1D),
	EMV_TAG_IFDSerialNum           (0x00009F1E),
	EMV_TAG_Track1DscrData         (0x00009F1F),
	EMV_TAG_Track2DscrData         (0x00009F20),
	EMV_TAG_TrxTime                (0x00009F21),
	EMV_TAG_CAPubKeyIndTrm         (0x00009F22),
	EMV_TAG_UppOffLim              (0x00009F23),
	EMV_TAG_AC                     (0x00009F26),
	EMV_TAG_CID                    (0x00009F27),
	EMV_TAG_CACT                   (0x00009F28),
	EMV_TAG_ICCPINEncPubKeyCert    (0x00009F2D),   	 
	EMV_TAG_ICCPINEncPubKeyExp     (0x00009F2E),   	 
	EMV_TAG_ICCPINEncPubKeyRmd     (0x00009F2F),   	 
	EMV_TAG_IssPubKeyExp           (0x00009F32),   	 
	EMV_TAG_TrmCap                 (0x00009F33),  
	EMV_TAG_CVMResults             (0x00009F34),
	EMV_TAG_TrmType                (0x00009F35),
	EMV_TAG_ATC                    (0x00009F36),
	EMV_TAG_UnpredNum              (0x00009F37),
	EMV_TAG_PDOL                   (0x00009F38),   	 
	EMV_TAG_POSEntryMode           (0x00009F39),   	 
	EMV_TAG_AmtRefCurr             (0x00009F3A),   	 
	EMV_TAG_AppRefCurr             (0x00009F3B),   	 
	EMV_TAG_TrxRefCurrC            (0x00009F3C),   	 
	EMV_TAG_TrxRefCurrExp          (0x00009F3D),   	 
	EMV_TAG_AddTrmCap              (0x00009F40),   	 
	EMV_TAG_TrxSeqCnt              (0x00009F41),   	 
	EMV_TAG_AppCurrC               (0x00009F42),   	 
	EMV_TAG_AppRefCurrExp          (0x00009F43),   	 
	EMV_TAG_AppCurrExp             (0x00009F44),   	 
	EMV_TAG_DAC                    (0x00009F45),   	 
	EMV_TAG_ICCPubKeyCert          (0x00009F46),   	 
	EMV_TAG_ICCPubKeyExp           (0x00009F47),   	 
	EMV_TAG_ICCPubKeyRmd           (0x00009F48),   	 
	EMV_TAG_DDOL                   (0x00009F49),   	 
	EMV_TAG_SDATagList             (0x00009F4A),   	 
	EMV_TAG_SgndDynAppData         (0x00009F4B),	 
	EMV_TAG_ICCDynNum              (0x00009F4C),	 
	EMV_TAG_LogEntry               (0x00009F4D),	 
	EMV_TAG_MctNameLoc             (0x00009F4E),	 
	EMV_TAG_LogFmt                 (0x00009F4F),	 
	EMV_TAG_TCC					   (0x00009F53),
	EMV_TAG_AOSA					(0x00009F5D),
	EMV_TAG_CVC3track1             (0x00009F60),
	EMV_TAG_CVC3track2             (0x00009F61),
	EMV_TAG_PCVC3track1            (0x00009F62),
	EMV_TAG_PUNATCtrack1           (0x00009F63),
	EMV_TAG_NATCtrack1             (0x00009F64),
	EMV_TAG_PCVC3track2            (0x00009F65),
	EMV_TAG_TTQ                    (0x00009F66),
	EMV_TAG_NATCtrack2             (0x00009F67),
	EMV_TAG_CVMListMgSt            (0x00009F68),
	EMV_TAG_UDOL		           (0x00009F69),
	EMV_TAG_UnpredNumMgSt          (0x00009F6A),
	EMV_TAG_Track2Data             (0x00009F6B),
	EMV_TAG_AppVersNumMgStICC      (0x00009F6C),
	EMV_TAG_AppVersNumMgStTrm      (0x00009F6D),
	EMV_TAG_FormFactorInd          (0x00009F6E),
	EMV_TAG_CED		               (0x00009F7C),
	/**
	 * Like the 9F codes above, this code takes two bytes, but with a different first byte.
	 * getByCode compares the whole int, so it cannot match a code that shares only its low byte.
	 */
	EMV_TAG_FCIIssDscrData         (0x0000BF0C),
	
	/**
	 * Codes from here on take three bytes. For example, 0x009F8100 is the sequence 9F 81 00, and
	 * the top byte of the int stays zero.
	 */
	EMV_TAG_AppSelInd         (0x009F8100),
	EMV_TAG_CAPubKeyChecksum  (0x009F8101),
	EMV_TAG_CAPubKeyExp       (0x009F8102),   	 
	EMV_TAG_CAPubKeyMod       (0x009F8103),
	EMV_TAG_DefDDOL           (0x009F8104),
	EMV_TAG_DefTDOL           (0x009F8105),
	EMV_TAG_EncPINData        (0x009F8106),
	EMV_TAG_IssScriptResults  (0x009F8107),
	EMV_TAG_MaxTargPrctRandSel(0x009F8108),
	EMV_TAG_MsgType           (0x009F8109),   	 
	EMV_TAG_PINPadSecKey      (0x009F810A),   	 
	EMV_TAG_TargPrctRandSel   (0x009F810B),   	 
	EMV_TAG_TACDef            (0x009F810C),   	 
	EMV_TAG_TACDen            (0x009F810E),   	 
	EMV_TAG_TACOnl            (0x009F810F),   	 
	EMV_TAG_ThresholdRand     (0x009F8110),   	 
	EMV_TAG_TrxRefCurrConv    (0x009F8112),   	 
	EMV_TAG_DefUDOL			  (0x009F8113),
	EMV_TAG_PUNATCtrack2      (0x009F8114),
	
	
	EMV_TAG_IssScripts        (0x009F8201),
	

	/**
	 * Within this TAG_ group the codes are not in numeric order; 0x9F8308 comes before 0x9F8307.
	 * That does no harm, because getByCode scans linearly and depends on no sort order.
	 */
	TAG_AttendantName         (0x009F8308),
	TAG_AttendantNumber       (0x009F8307),
	TAG_AttendantText         (0x009F8312),
	TAG_Brand                 (0x009F8309),
	/**
	 * This three-byte code starts with BF rather than 9F, so TAG_Brands is distinct from any
	 * 9F83-prefixed constant.
	 */
	TAG_Brands                (0x00BF830D),
	TAG_CVC2                  (0x009F8303),
	TAG_CardholderText        (0x009F8311),
	TAG_Currencies            (0x00BF830C),
	TAG_DefaultInputValue     (0x009F831B),
	
	TAG_DialogResource        (0x009F8320),
	TAG_DialogResourceArgs    (0x00BF8321),
	TAG_DefaultResource       (0x009F8322),
	TAG_DefaultResourceArgs   (0x00BF8323),
		
	TAG_DialogResult          (0x009F8324),
	TAG_DialogFlags           (0x009F8356),
	TAG_DeviceCommandCode     (0x009F8313),
	TAG_ErrorCode             (0x009F830E),
	TAG_ErrorDescription      (0x009F8310),
	TAG_ErrorSource           (0x009F830F),
	TAG_ESignature            (0x009F8331),
	TAG_ESignatureURL         (0x009F8315),
	TAG_ESigWaterMarkText     (0x009F831A),
	TAG_InputType             (0x009F8319),
	TAG_MctPwd                (0x009F831E),
	TAG_MaxLength             (0x009F8318),
	TAG_MinLength             (0x009F8317),
	TAG_PrinterWidth          (0x009F8306),
	TAG_ReferencePassword     (0x009F831C),
	TAG_SoftwareVersion       (0x009F831D),
	TAG_Timeout               (0x009F8316),
	TAG_TrmLng                (0x009F8305),
	TAG_TrmStatus             (0x009F830B),
	TAG_Track3Data            (0x009F8300),
	TAG_TrxFunction           (0x009F8301),
	TAG_TrxFunctions          (0x009F8314),
	TAG_TrxReqFlags           (0x009F8353),
	TAG_TrxRefNum             (0x009F8302),
	TAG_TrxResult             (0x009F8304),
	TAG_UIButtons             (0x009F831F),
	TAG_VoicePhone            (0x009F830A),

	
	

	TAG_AppPANPrtCardholder   (0x009F8325),   	 
	TAG_AppPANPrtAttendant    (0x009F8326),   	 
	TAG_DialogIcon            (0x009F8327),   	 
	TAG_DefaultIcon           (0x009F8328),   	
	TAG_ATR			          (0x009F832F),
	TAG_DisplayName			  (0x009F8330),
	TAG_TipAmt                (0x009F8332),   	 
	TAG_TrxResultExtended     (0x009F8333),   	 
	TAG_ESigInd               (0x009F8334),   	 
	TAG_ReceiptType           (0x009F8335),   	
	TAG_ReceiptIDNumeric      (0x009F8336),
	TAG_ReceiptIDBinary       (0x009F8337),
	TAG_ReceiptFlags          (0x009F8338),   	   	
	TAG_ReceiptText           (0x009F8339),   	   	
	TAG_ReportType            (0x009F833A),   	   	
	TAG_ReportFlags           (0x009F833B),
	TAG_FinancialReport       (0x00BF833C),   	   	
	TAG_FinancialReportEntry  (0x00BF833D),   	   	
	TAG_FinancialCounterType  (0x009F833E),
	TAG_TrxCount              (0x009F833F),   	
	TAG_TotalAmount           (0x009F8340),
	TAG_DCCForeignCurrC       (0x009F8341),   	
	TAG_DCCForeignAmount      (0x009F8342),   	        	 
	/**
	 * Shares code 0x9F8344 with TAG_AcqInitTime, which is declared later. getByCode therefore
	 * returns this constant for 0x9F8344.
	 */
	TAG_LastAcqInitDate       (0x009F8344),
	/**
	 * Shares code 0x9F8345 with TAG_AcqInitDate, which is declared later. getByCode resolves
	 * 0x9F8345 to this constant, because the scan stops at the first match.
	 */
	TAG_LastReaderCleaningDate   (0x009F8345),   	
	/**
	 * Shares code 0x9F8347 with TAG_SWDownloadPending, which is declared later, so a lookup of
	 * 0x9F8347 yields this constant.
	 */
	TAG_NextSWUpdateDate      (0x009F8347),	
	/**
	 * Differs from TAG_NextSWUpdateDate only in the first byte (0xBF8347 against 0x9F8347). The
	 * full int comparison keeps the two apart.
	 */
	TAG_AcqInfo               (0x00BF8347),   	 
	/**
	 * Shares code 0x00BF8348 with TAG_AcqSet, which is declared later, so getByCode returns this
	 * constant for that code.
	 */
	TAG_SetAcqInfo            (0x00BF8348),
	TAG_SetTrxDataChangeReason(0x00BF8349),
	TAG_TrxDataChangeReason    (0x00BF834A),   	 
	TAG_ReportIINZeroCards    (0x009F834F),   	 
	TAG_TrxDataChangeReasonCode (0x009F834B),   	 
	TAG_MyOneDiscountCode      (0x009F834C),   	 
	TAG_BonusCardBrandNumber   (0x009F834D),   	 
	TAG_TrxAbortFlags          (0x009F834E),   	 
	TAG_CardholderLng          (0x009F8350),
	TAG_SurrogatePAN           (0x009F8354),
	TAG_ListofActiveSurrogatePANs (0x00BF8355),
	
	// ======================================================================
	// ASN.1 tags
	// ======================================================================
	ASN1_TAG_BMPString		       (0x0000001E),  //BMPString
	/**
	 * ASN.1 universal tags use the same int space as the EMV codes. None of the values listed here
	 * equals another constant's code, so each one resolves to its own constant.
	 */
	ASN1_TAG_BitString			   (0x00000003),  //BIT STRING   
	ASN1_TAG_Boolean		       (0x00000001),  //BOOLEAN
	ASN1_TAG_EmbeddedPDV           (0x0000000B),  //EMBEDDED PDV
	ASN1_TAG_Enumerated            (0x0000000A),  //ENUMERATED
	ASN1_TAG_External    		   (0x00000028),  //EXTERNAL 
	ASN1_TAG_GeneralString         (0x0000001B),  //GeneralString 
	ASN1_TAG_GeneralizedTime       (0x00000018),  //GeneralizedTime
	ASN1_TAG_GraphicString    	   (0x00000019),  //GraphicString
	ASN1_TAG_IA5String    		   (0x00000016),  //IA5String
	ASN1_TAG_Integer    		   (0x00000002),  //INTEGER
	ASN1_TAG_Null		           (0x00000005),  //NULL
	ASN1_TAG_NumericString         (0x00000012),  //NumericString 
	ASN1_TAG_ObjectDescriptor      (0x00000007),  //ObjectDescriptor 
	ASN1_TAG_ObjectIdentifier 	   (0x00000006),  //OBJECT IDENTIFIER
	ASN1_TAG_OctetString    	   (0x00000004),  //OCTET STRING  
	ASN1_TAG_PrintableString 	   (0x00000013),  //PrintableString 
	ASN1_TAG_Real    			   (0x00000009),  //REAL
	ASN1_TAG_Sequence 			   (0x00000030),  //SEQUENCE
	ASN1_TAG_Set    			   (0x00000031),  //SET  
	ASN1_TAG_TeletexString         (0x00000014),  //TeletexString 
	ASN1_TAG_UTCTime          	   (0x00000017),  //UTCTime 
	ASN1_TAG_UTF8String    		   (0x0000000C),  //UTF8String
	ASN1_TAG_UniversalString       (0x0000001C),  //UniversalString
	ASN1_TAG_VideotexString        (0x00000015),  //VideotexString
	ASN1_TAG_VisibleString         (0x0000001A),  //VisibleString
    
	
	// ======================================================================
	// EPADII specific tags
	// ====================================================================== 
	EP2TAG_AppPANEnc           (0x009F8400),
	EP2TAG_AuthReslt           (0x009F8402),
	EP2TAG_AmtAvail            (0x009F8403),
	EP2TAG_AmtAvailCurrC       (0x009F8404),
	EP2TAG_AmtRemaining  	   (0x009F8419),
	EP2TAG_PartialApprovalCap  (0x009F8418),
	EP2TAG_IDFlag              (0x009F8405),
	EP2TAG_ClientID            (0x009F8406),
	EP2TAG_AccountNumber       (0x009F8407),
	
	// ======================================================================
	// PeSeqCnt
	// ====================================================================== 
	EP2TAG_ActSeqCnt	           (0x009F832A),
	EP2TAG_PeSeqCnt	               (0x009F8329),
	
	
	/**
	 * The code equals TAG_LastAcqInitDate's, which is declared earlier, so getByCode never returns
	 * this constant. It is reachable only by direct reference, and getCode still reports 0x9F8344.
	 */
	TAG_AcqInitTime               (0x009F8344),  
	/**
	 * Resolves by code to the earlier TAG_LastReaderCleaningDate, so it is never the result of
	 * getByCode(0x9F8345).
	 */
	TAG_AcqInitDate               (0x009F8345),  
	/**
	 * 0x9F8346 appears nowhere else in the enum, so this constant, unlike its neighbours,
	 * round-trips through getByCode.
	 */
	TAG_LastCardCleanDate         (0x009F8346),  
	/**
	 * getByCode(0x9F8347) returns TAG_NextSWUpdateDate, which is declared earlier, instead of this
	 * constant.
	 */
	TAG_SWDownloadPending         (0x009F8347),
	/**
	 * The earlier TAG_SetAcqInfo holds the same code 0x00BF8348, so this constant cannot come back
	 * from getByCode.
	 */
	TAG_AcqSet                    (0x00BF8348),
	
	EP2TAG_MultiCurrencyFlag      (0x009F8408),  
	
	
	EP2TAG_RecPostalBanking 		(0x00BF840D),  
	EP2TAG_RecPostalBankingLine1    (0x009F840E),
	EP2TAG_RecPostalBankingLine2    (0x009F840F),
	EP2TAG_RecPostalBankingLine3    (0x009F8410),
	
	EP2TAG_TrxSeqCntOri             (0x009F8412),
	EP2TAG_ProdDescript             (0x009F8413),
	EP2TAG_CardNumber               (0x009F8414),
	EP2TAG_CardId                   (0x009F8415),
	EP2TAG_Price                    (0x009F8416),
	  
	  
	/**
	 * The loyalty constants use the 0x9F86xx and 0xBF86xx ranges. Their groups follow numeric
	 * order, and no value repeats within the enum.
	 */
	TAG_LoyAcqID                   (0x009F8600),
	TAG_LoyReslt                   (0x009F8601),
	TAG_LoyRefNum                  (0x009F8602),
	TAG_LoyResltType               (0x009F8603),
	TAG_LoyResltMsg                (0x009F8604),
	  
	// ======================================================================
	// Loyalty Points    
	// ======================================================================    
	TAG_LoyPtAvail                 (0x009F8610),
	TAG_LoyPtEarn                  (0x009F8611),
	TAG_LoyPtPrev                  (0x009F8612),
	TAG_LoyPtRedeem                (0x009F8613),
	TAG_LoyPtDebit                 (0x009F8614),

	  
	// ======================================================================
	// Loyalty Campaign    
	// ====================================================================== 
	TAG_LoySetCampaign             (0x00BF8620),
	TAG_LoyCampaign                (0x00BF8621),
	TAG_LoyCampID                  (0x009F8622),
	TAG_LoyCampType                (0x009F8623),
	TAG_LoyCampTitle               (0x009F8624),
	TAG_LoyCampText                (0x009F8625),
	TAG_LoyRewardType              (0x009F8626),
	TAG_LoyAppliedFlag             (0x009F8627),
	// ====================================================================== 
	// Loyalty Amount    
	// ====================================================================== 
	TAG_LoyCampAmtCurrC            (0x009F8628),
	TAG_LoyCampValue               (0x009F8629),
	TAG_LoyCampAmt                 (0x009F862A),
	TAG_LoyCampPt                  (0x009F862B),
	// ====================================================================== 
	// Loyalty Text    
	// ====================================================================== 
	TAG_LoyCampSubTitle            (0x009F862C),
	TAG_LoyCampSumText             (0x009F862D),
	// ====================================================================== 
	// Loyalty Product    
	// ====================================================================== 
	TAG_LoyRecLoyalty              (0x00BF8640),  // RecLoyalty	
	TAG_LoyProdCode                (0x009F8641),
	TAG_LoyProdAmt                 (0x009F8642),
	TAG_LoyProdPt                  (0x009F8643),
	// ====================================================================== 
	// Loyalty Redemption    
	// ======================================================================	
	TAG_LoyRedmpItem               (0x00BF8644),
	TAG_LoySetRedmpItem            (0x00BF8645),


	/**
	 * This semicolon ends the constant list. It is required because methods and a field follow,
	 * and appending constants after it would not compile.
	 */
	;
	

	
	
	/**
	 * Retrieve the enumeration  value of a tag-code.
	 * @param tagCode - The EMV tag code.  
	 * @return The enumeration value.
	 */
	static Tag getByCode(int tagCode)
	{
		// values() returns a new copy of the constant array on each call, so this loop copies it
		// on every pass. The result is unchanged, because the copies list the constants in
		// declaration order. UNKNOWN comes first, so getByCode(0x00FFFFFF) returns UNKNOWN as a
		// real match.
		for (int idx = 0; idx < values().length; idx++)
		{
			// The comparison is plain int equality, with no masking or normalisation. A negative
			// code, or a value above 0x00FFFFFF, therefore matches nothing and falls through to
			// UNKNOWN.
			if (values()[idx].code == tagCode)
				return values()[idx]; 
		}
		// Reached only when no constant's code equals tagCode. Callers cannot tell an unmatched
		// code from a lookup of 0x00FFFFFF itself, since both return UNKNOWN.
		return UNKNOWN; 
	}
	
	/**
	 * Retrieve the tag code corresponding to a specific enumeration value. 
	 * @return The tag code.
	 */
	int getCode() { return code; }
	
	/**
	 * Private constructor, used to initialize an enumeration value. 
	 * 
	 * @param tagCode The tag code.   
	 */
	private Tag(int tagCode) { this.code = tagCode; }
	
	
        /**
         * Assigned only in the constructor, so each constant keeps the code it was declared with.
         * getByCode matches against this value and getCode returns it unchanged.
         */
        private int code;
	

};
