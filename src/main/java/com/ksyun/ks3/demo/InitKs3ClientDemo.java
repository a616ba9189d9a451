package com.ksyun.ks3.demo;

import com.ksyun.ks3.service.Ks3Client;

/**
 * 各DEMO的基类：从系统属性 ks3.accessKeyId、ks3.accessKeySecret、ks3.shareEndpoint 创建客户端。
 */
public class InitKs3ClientDemo {

    protected Ks3Client initKs3Client() {
        return new Ks3Client(System.getProperty("ks3.accessKeyId", "your_access_key_id"),
                System.getProperty("ks3.accessKeySecret", "your_access_key_secret"),
                System.getProperty("ks3.shareEndpoint", "your_share_endpoint"));
    }
}
