/*
 * Builds a ReqHeader once, at construction. It holds the given reqCode, the tokenId stored through
 * StoreService, and the current time in milliseconds as both request time and transaction id.
 */
package com.jaltatia.mobile.statistics.library.service;

import android.content.Context;

import com.jaltatia.mobile.statistics.library.model.ReqHeader;

/**
 *
 * 请求头部信息收集类
 *
 */

public class ReqHeaderService {

    private static ReqHeaderService mInstance = null;

    private Context mContext;

    private ReqHeader mReqHeader;

    private static ReqHeaderService getInstance(Context context, String reqCode){
        if(mInstance == null){
            mInstance = new ReqHeaderService(context, reqCode);
        }
        return mInstance;
    }

    public ReqHeaderService(Context context, String reqCode){
        this.mContext = context;

        String tokenId = getTokenId();

        mReqHeader = new ReqHeader();
        mReqHeader.setReqCode(reqCode);
        mReqHeader.setReqTime(String.valueOf(System.currentTimeMillis()));
        mReqHeader.setTokenId(tokenId);
        // The clock is read again here, so the transaction id can differ from reqTime by a
        // millisecond.
        mReqHeader.setTransactionId(String.valueOf(System.currentTimeMillis()));
    }

    private String getTokenId() {
        StoreService storeService = StoreService.getInstance(mContext);
        // Returns null when no tokenId has been stored.
        return storeService.getString("tokenId");
    }

    public ReqHeader getReqHeader() {
        return mReqHeader;
    }
}
