package ru.belrolix.instacode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.belrolix.xhorse.XhorseFrameCodec;
import ru.belrolix.xhorse.XhorseModel;
import ru.belrolix.xhorse.XhorseSettings;

final class MachineState {
    final XhorseModel model;
    byte[] access;
    byte[] status;
    byte[] installment;
    XhorseSettings settings;
    String serial = "", firmware = "", software = "";
    String settingsProblem = "Параметры ещё не прочитаны";

    MachineState(XhorseModel model) { this.model = model; }

    void accept(XhorseFrameCodec.Block block) {
        byte[] p = block.payload();
        if (block.operation == 0x04) {
            if (block.cluster == 0x01 && p.length >= 40) {
                firmware = ascii(p, 0, 10);
                serial = ascii(p, 20, 10);
                software = ascii(p, 30, 10);
            } else if (block.cluster == 0x03 && p.length == 5) status = p;
            else if (block.cluster == 0x08 && p.length >= 4) installment = p;
            else if (block.cluster == 0x04) {
                try {
                    settings = XhorseSettings.fromQuery(model, block);
                    settingsProblem = "";
                } catch (IllegalArgumentException ex) {
                    settings = null;
                    settingsProblem = "Формат параметров этой прошивки пока не поддерживается";
                }
            }
        }
        if (block.cluster == 0x42 && block.operation == 0x26 && p.length >= 4) access = p;
    }

    boolean identityMatches() {
        return XhorseModel.fromAdvertisedName(serial) == model && !firmware.isEmpty();
    }

    String accessProblem() {
        if (!identityMatches()) return "Паспорт станка не подтверждён. Обновите данные";
        if (model.queryInstallment) {
            if (installment == null) return "Статус доступа не получен";
            int mode = XhorseFrameCodec.u16(installment, 0);
            int remaining = XhorseFrameCodec.u16(installment, 2);
            if (mode != 0 && (mode != 1 || remaining < 30))
                return "Требуется синхронизация устройства в Xhorse";
        }
        if (model.queryAppSync) {
            if (access == null) return "Авторизация станка не подтверждена";
            boolean allowed = access[0] == 0 && (access.length > 96
                    ? (access[1] & 0x03) == 0x03
                    : (access[1] & 0xFF) == 1);
            if (!allowed) return "Проверьте авторизацию устройства в Xhorse";
        }
        return "";
    }

    boolean idle() {
        return status != null && status[0] == 0 && status[3] == 0 && status[4] == 0;
    }

    String operationProblem() {
        String access = accessProblem();
        if (!access.isEmpty()) return access;
        if (status == null) return "Состояние станка не получено";
        if (!idle()) return "Станок занят или сообщает об ошибке. Обновите состояние";
        return "";
    }
    boolean jobActive() {
        int s = status == null ? -1 : status[0] & 0xFF;
        return s == 0x21 || s == 0x22 || s == 0x31 || s == 0x32;
    }

    boolean manualSupported() {
        if (model.legacyFfe1) return false;
        if (model.plusSettings()) return true;
        String minFirmware = model == XhorseModel.DOLPHIN_KM06 || model == XhorseModel.DOLPHIN_KM12
                ? "1.4.8" : "1.1.5";
        return versionAtLeast(firmware, minFirmware);
    }
    String statusText() {
        if (status == null) return "Состояние ещё не получено";
        if ((status[4] & 0xFF) != 0) return "Ошибка станка: " + (status[4] & 0xFF);
        if (idle()) return "Станок свободен";
        int s = status[0] & 0xFF;
        String name = s == 0x21 || s == 0x31 ? "Считывание ключа"
                : s == 0x22 || s == 0x32 ? "Нарезка ключа"
                : s == 0x18 ? "Перемещение / проверка проводимости"
                : "Операция станка " + String.format("%02X", s);
        return name + " - этап " + (status[2] & 0xFF);
    }

    static String name(XhorseModel m) {
        if (m.legacyFfe1) return m.prefix.equals("KM02") || m.prefix.equals("KM03") ? "XC-MINI" : "MINI PLUS";
        if (m == XhorseModel.PANDA_KM08) return "PANDA";
        if (m == XhorseModel.XC_TWINS_KM15) return "XC-TWINS";
        if (m == XhorseModel.MINI_PRO_KM14) return "MINI PRO";
        if (m.plusSettings()) return "MINI PLUS II";
        return m == XhorseModel.DOLPHIN_KM06 || m == XhorseModel.DOLPHIN_KM12
                ? "DOLPHIN" : "DOLPHIN II";
    }
    static String ascii(byte[] p, int off, int len) {
        return new String(Arrays.copyOfRange(p, off, off + len), StandardCharsets.US_ASCII)
                .replace("\u0000", "").trim();
    }
    static boolean versionAtLeast(String value, String min) {
        String v = value.replaceFirst("^[vV]", "");
        if (!v.matches("[0-9]+(\\.[0-9]+){2}")) return false;
        String[] a = v.split("\\."), b = min.split("\\.");
        for (int i = 0; i < 3; i++) {
            int x, y;
            try {
                x = Integer.parseInt(a[i]);
                y = Integer.parseInt(b[i]);
            } catch (NumberFormatException e) {
                return false;
            }
            if (x != y) return x > y;
        }
        return true;
    }
}
