/*
 * Probes one service's health endpoint and reports the result as one text line, app_status_<ID>
 * followed by 1 or 0. call joins the address, port and path into an http URL, fetches it through
 * the shared RestTemplate and reads the status field of the JSON body.
 */
package com.tools.httpapi;

import com.alibaba.fastjson2.JSON;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetHTTPStatus implements Callable<String>{

    String addr = null;
    String port = null;
    String uri = null;
    String ID = null;
    String check_status = null;

    public GetHTTPStatus(String addr, String port, String uri, String ID){
        this.addr = addr;
        this.port = port;
        this.uri = uri;
        this.ID = ID;
    }

    @Override
    public String call() {
        try{

            String url = "http://" + addr + ":" + port + uri;
            RestTemplate restTemplate = RestTemplateUtil.getRestTemplate();
            ResponseEntity<String> response = restTemplate.getForEntity(url,String.class);
            String status = (String) JSON.parseObject(response.getBody(), HashMap.class).get("status");
            // Any status containing UP, such as UP, gives 1, and every other value gives 0.
            if(status.contains("UP")){
                this.check_status = "app_status_" + ID + " 1";
                return this.check_status;
            }else{
                this.check_status = "app_status_" + ID + " 0";
                return this.check_status;
            }
        }catch (Exception ex){
            // A failed request, an unparsable body or a missing status field, where contains on
            // null throws, all end here as 0.
            return "app_status_" + ID + " 0";
        }
    }
}
