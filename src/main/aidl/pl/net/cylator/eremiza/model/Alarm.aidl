package pl.net.cylator.eremiza.model;

parcelable Alarm;
