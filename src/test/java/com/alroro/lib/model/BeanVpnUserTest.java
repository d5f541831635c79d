package com.alroro.lib.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** A user goes whole through Java serialization, as an intent extra or a stream carries it. */
public class BeanVpnUserTest {

    @Test
    public void aUserWithItsVipInfoSurvivesSerialization() throws Exception {
        BeanVpnUser user = new BeanVpnUser();
        user.userId = 7;
        user.getVipInfo().setExpireTime(2000L);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(user);
        }
        BeanVpnUser copy = (BeanVpnUser) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(7, copy.userId);
        assertEquals(2000L, copy.getVipInfo().getExpireTime());
    }
}
