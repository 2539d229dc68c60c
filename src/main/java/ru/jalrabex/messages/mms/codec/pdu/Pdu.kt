package ru.jalrabex.messages.mms.codec.pdu

// The MMS PDU codec is the served package com.klinkerapps:android-smsmms; these names reach it
// from the package the MMS code imports.
typealias DeliveryInd = com.google.android.mms.pdu_alt.DeliveryInd
typealias EncodedStringValue = com.google.android.mms.pdu_alt.EncodedStringValue
typealias MultimediaMessagePdu = com.google.android.mms.pdu_alt.MultimediaMessagePdu
typealias NotificationInd = com.google.android.mms.pdu_alt.NotificationInd
typealias NotifyRespInd = com.google.android.mms.pdu_alt.NotifyRespInd
typealias PduBody = com.google.android.mms.pdu_alt.PduBody
typealias PduComposer = com.google.android.mms.pdu_alt.PduComposer
typealias PduParser = com.google.android.mms.pdu_alt.PduParser
typealias PduPart = com.google.android.mms.pdu_alt.PduPart
typealias RetrieveConf = com.google.android.mms.pdu_alt.RetrieveConf
typealias SendConf = com.google.android.mms.pdu_alt.SendConf
typealias SendReq = com.google.android.mms.pdu_alt.SendReq
