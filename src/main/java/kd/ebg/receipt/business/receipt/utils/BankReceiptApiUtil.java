/*
 * Turns a path download into the front proxy's downloadFile JSON request and sends it through
 * BankFrontProxyRequestImpl.download.
 */
package kd.ebg.receipt.business.receipt.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;

/**
 * 通过前置机代理程序取回单文件。需先设置 EBContext。
 */
public class BankReceiptApiUtil {

    /** 账号与交易日：按路径下载文件时用不到 */
    public BankReceiptApiUtil(String accNo, LocalDate transDate) {
    }

    /** 把代理程序 remoteParentPath 目录下的文件 fileName 下载到已有的本地目录 localDir */
    public void downloadReceiptFileWithPath(String remoteParentPath, String fileName, String localDir) throws IOException {
        // Request body: type downloadFile, path set to the remote folder, name set to the file.
        // The proxy address comes from the current context.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "downloadFile");
        jsonObject.put("path", remoteParentPath);
        jsonObject.put("name", fileName);
        // The local file keeps the remote file name and is overwritten if it already exists.
        new BankFrontProxyRequestImpl().download(BankReceiptRequest.builder().requestStr(jsonObject.toJSONString()).build(),
                new File(localDir, fileName));
    }
}
