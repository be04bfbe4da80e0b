package com.apptimize;

final class HolderAccess {
}
