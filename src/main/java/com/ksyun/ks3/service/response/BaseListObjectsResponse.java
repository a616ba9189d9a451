package com.ksyun.ks3.service.response;

import com.ksyun.ks3.dto.BaseObjectListing;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.client.ClientHttpException;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a ListBucketResult answer; the v1 and v2 responses differ only in their listing and next-page element.
 */
public abstract class BaseListObjectsResponse<T extends BaseObjectListing> {
    private HttpResponse httpResponse;

    public void setHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public T handleResponse() {
        try (InputStream in = httpResponse.getEntity().getContent()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            T listing = newListing(root);
            listing.setTruncated(Boolean.parseBoolean(text(root, "IsTruncated")));
            NodeList prefixes = root.getElementsByTagName("CommonPrefixes");
            for (int i = 0; i < prefixes.getLength(); i++) {
                listing.getCommonPrefixes().add(text((Element) prefixes.item(i), "Prefix"));
            }
            NodeList keys = root.getElementsByTagName("Key");
            for (int i = 0; i < keys.getLength(); i++) {
                Ks3ObjectSummary summary = new Ks3ObjectSummary();
                summary.setKey(keys.item(i).getTextContent());
                listing.getObjectSummaries().add(summary);
            }
            return listing;
        } catch (IOException e) {
            throw new ClientHttpException(e);
        } catch (ParserConfigurationException | SAXException e) {
            throw new Ks3ClientException(e);
        }
    }

    // 创建列表，并填入各版本自己的翻页元素
    protected abstract T newListing(Element root);

    // 第一个名为 tag 的元素的文本，没有时为 null
    protected static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
